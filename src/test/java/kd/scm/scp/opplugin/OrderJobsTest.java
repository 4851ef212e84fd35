/*
 * Drives the scp_order operations confirm, reject, unconfirm, initiatechange, execprogress and
 * execsche, plus repulse on pm_xpurorderbill, through the operation service and checks what each
 * writes to the order and to its linked bills. order() builds the usual chain: a mall order with
 * one row, a purchase-side pm_purorderbill, and an audited scp_order whose single row points at
 * both, so tests can read the mall and purchase-side bills back after an operation. Batch tests
 * mix refused and accepted bills and compare the sorted billno keys from errors() with
 * getSuccessPkIds, showing that each bill is judged on its own.
 */
package kd.scm.scp.opplugin;

import static kd.scm.scp.opplugin.Fixture.bill;
import static kd.scm.scp.opplugin.Fixture.load;
import static kd.scm.scp.opplugin.Fixture.op;
import static kd.scm.scp.opplugin.Fixture.row;
import static kd.scm.scp.opplugin.Fixture.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.service.ErpGatewayService;

public class OrderJobsTest {

    @Before
    public void setUp() {
        // Store and gateway are reset together so settings, bills and recorded ERP events never
        // carry over between tests.
        Fixture.reset();
        ErpGatewayService.reset();
    }

    /** An order from a mall order, with one row linked to the mall row and to a purchase-side order. */
    private static DynamicObject order(String billno, String cfmstatus, String logstatus) {
        // The mall order gets billno M-<billno> and one empty row, which the order row links to
        // through srcentryid.
        DynamicObject mal = bill("mal_order", "billno", "M-" + billno);
        row(mal, "materialentry");
        save(mal);
        DynamicObject po = save(bill("pm_purorderbill", "billno", "P-" + billno));
        DynamicObject order = bill("scp_order", "billno", billno, "billstatus", "C", "cfmstatus", cfmstatus,
            "logstatus", logstatus, "srcbillid", mal.getPkValue());
        // Row status copies the header's logstatus; sumreceiptqty 3 is the value the confirm test
        // expects on the mall row, and PE-<billno> is the key a delivery row uses to point at this
        // row.
        row(order, "materialentry", "qty", BigDecimal.TEN, "rowlogstatus", logstatus, "entrystatus", "A", "poentryid", "PE-" + billno,
            "pobillid", po.getPkValue(), "srcentryid", mal.getDynamicObjectCollection("materialentry").get(0).getPkValue(),
            "sumreceiptqty", new BigDecimal("3"));
        // Saved with billstatus C, so operations that need an audited order accept it unless a
        // test changes billstatus afterwards.
        return save(order);
    }

    private static DynamicObject mal(DynamicObject order) {
        // Follows srcbillid back to the mall order built in order().
        return load("mal_order", order.getLong("srcbillid"));
    }

    /** Error messages by bill billno. */
    private static Map<String, String> errors(OperationResult result, String entity) {
        // A TreeMap keeps keys sorted by billno, so tests can compare the key list with a fixed
        // list whatever order the errors arrived in.
        Map<String, String> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Errors without a bill id go under the key -, the others under the billno read back
            // from the store.
            String billno = info.getPkValue() == null ? "-" : load(entity, info.getPkValue()).getString("billno");
            // Several messages for one bill are joined with |, e.g. two failed checks on PO1 give
            // one entry a|b.
            errors.merge(billno, info.getMessage(), (a, b) -> a + "|" + b);
        }
        return errors;
    }

    @Test
    public void confirmSetsStatusesAndUpdatesMallPurchaseSideAndErp() {
        // EAS setting with both orders registered, so the ERP confirm calls succeed.
        Fixture.param("apiconfig", "EAS");
        ErpGatewayService.addOrder("PO1");
        ErpGatewayService.addOrder("PO2");
        // logstatus is a single space here and the confirm turns it into A, while the shipped
        // order's B stays B on its row.
        DynamicObject fresh = order("PO1", "A", " ");
        DynamicObject shipped = order("PO2", "A", "B");

        assertTrue(op("confirm", "scp_order", null, fresh, shipped).isSuccess());

        DynamicObject o1 = load("scp_order", fresh.getPkValue());
        assertEquals("B", o1.getString("cfmstatus"));
        assertEquals("A", o1.getString("logstatus"));
        DynamicObject row1 = o1.getDynamicObjectCollection("materialentry").get(0);
        assertEquals("A", row1.getString("rowlogstatus"));
        assertEquals("B", load("scp_order", shipped.getPkValue()).getDynamicObjectCollection("materialentry").get(0).getString("rowlogstatus"));
        DynamicObject mal = mal(o1);
        assertEquals("B", mal.getString("cfmstatus"));
        assertEquals("A", mal.getString("logstatus"));
        DynamicObject malRow = mal.getDynamicObjectCollection("materialentry").get(0);
        assertEquals("A", malRow.getString("rowlogstatus"));
        // sumreceiptqty 3 from the order row reaches the mall row.
        assertEquals(0, new BigDecimal("3").compareTo(malRow.getBigDecimal("sumreceiptqty")));
        // The purchase-side bill is found through the row's pobillid and gets logstatus A.
        assertEquals("A", load("pm_purorderbill", row1.getLong("pobillid")).getString("logstatus"));
        // Only PO1's event list is checked; it holds exactly one orderconfirm.
        assertEquals(Collections.singletonList("orderconfirm"), ErpGatewayService.events("PO1"));
    }

    @Test
    public void confirmRefusedByErpRollsBack() {
        // XKSCM with no addOrder, so the gateway refuses PO1.
        Fixture.param("apiconfig", "XKSCM");
        DynamicObject order = order("PO1", "A", "");

        OperationResult result = op("confirm", "scp_order", null, order);

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("PO1"));
        // The order keeps cfmstatus A and the mall order its empty value, so status writes made
        // before the ERP call are not kept.
        assertEquals("A", load("scp_order", order.getPkValue()).getString("cfmstatus"));
        assertEquals("", mal(order).getString("cfmstatus"));
    }

    @Test
    public void rejectSetsStatusAndUpdatesMall() {
        DynamicObject order = order("PO1", "A", "");

        // No ERP setting is saved; reject sets C on both the order and its mall order.
        assertTrue(op("reject", "scp_order", null, order).isSuccess());

        assertEquals("C", load("scp_order", order.getPkValue()).getString("cfmstatus"));
        assertEquals("C", mal(order).getString("cfmstatus"));
    }

    @Test
    public void unconfirmClearsStatusesUnlinksDeliveriesAndTellsErp() {
        Fixture.param("apiconfig", "XKSCM");
        ErpGatewayService.addOrder("PO1");
        // Confirmed (cfmstatus B) with logstatus A, the state unconfirm accepts.
        DynamicObject order = order("PO1", "B", "A");
        DynamicObject delivery = bill("scp_saloutstock", "billno", "D1", "billstatus", "A");
        // The delivery row points at the order row through poentryid PE-PO1; unconfirm clears that
        // link, leaving poentryid empty and pobillid 0.
        row(delivery, "materialentry", "poentryid", "PE-PO1", "pobillid", 7L, "pobillno", "P-PO1");
        save(delivery);

        assertTrue(op("unconfirm", "scp_order", null, order).isSuccess());

        DynamicObject o = load("scp_order", order.getPkValue());
        assertEquals("A", o.getString("cfmstatus"));
        // Unconfirm clears logstatus on header and row and sends orderunconfirm, reversing what
        // confirm set.
        assertEquals("", o.getString("logstatus"));
        assertEquals("", o.getDynamicObjectCollection("materialentry").get(0).getString("rowlogstatus"));
        DynamicObject deliveryRow = load("scp_saloutstock", delivery.getPkValue()).getDynamicObjectCollection("materialentry").get(0);
        assertEquals("", deliveryRow.getString("poentryid"));
        assertEquals(0L, deliveryRow.getLong("pobillid"));
        assertEquals("A", mal(o).getString("cfmstatus"));
        assertEquals("", mal(o).getString("logstatus"));
        assertEquals(Collections.singletonList("orderunconfirm"), ErpGatewayService.events("PO1"));
    }

    @Test
    public void unconfirmRefusesUnconfirmedAndShippedOrders() {
        DynamicObject unconfirmed = order("PO1", "A", "");
        DynamicObject shipped = order("PO2", "B", "A");
        // Set after order() saved it, so the header is confirmed while the row reads B; the second
        // save stores that.
        shipped.getDynamicObjectCollection("materialentry").get(0).set("rowlogstatus", "B");
        save(shipped);
        DynamicObject good = order("PO3", "B", "A");

        OperationResult result = op("unconfirm", "scp_order", null, unconfirmed, shipped, good);

        // PO1 is refused as unconfirmed and PO2 for its shipped row; only PO3 goes through.
        assertEquals(Arrays.asList("PO1", "PO2"), Arrays.asList(errors(result, "scp_order").keySet().toArray()));
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        // The refused bill keeps cfmstatus B; the accepted one drops to A.
        assertEquals("B", load("scp_order", shipped.getPkValue()).getString("cfmstatus"));
        assertEquals("A", load("scp_order", good.getPkValue()).getString("cfmstatus"));
    }

    @Test
    public void repulseStampsUsersAndRefreshesSourceOrder() {
        // The source order starts confirmed (B) with changestatus B, so the expected E and A show
        // that repulse rewrote both.
        DynamicObject purOrder = save(bill("pur_order", "billno", "PO1", "cfmstatus", "B", "logstatus", "D", "changestatus", "B"));
        // sourcebillid is the only link from X1 to the source order.
        DynamicObject xOrder = save(bill("pm_xpurorderbill", "billno", "X1", "sourcebillid", purOrder.getPkValue()));

        assertTrue(op("repulse", "pm_xpurorderbill", null, xOrder).isSuccess());

        DynamicObject x = load("pm_xpurorderbill", xOrder.getPkValue());
        // Confirmer and rejecter are both stamped with id 10, and both dates are set.
        assertEquals(10L, x.getLong("cfm_id"));
        assertEquals(10L, x.getLong("rejecter_id"));
        assertNotNull(x.getDate("cfmdate"));
        assertNotNull(x.getDate("rejectdate"));
        // The source order is read back under scp_order with the id it was saved with as
        // pur_order.
        DynamicObject o = load("scp_order", purOrder.getPkValue());
        assertEquals("E", o.getString("cfmstatus"));
        assertEquals("A", o.getString("changestatus"));
    }

    @Test
    public void initiateChangeErrorsGoToEachBadBill() {
        // Four orders, each hitting a different rule: PO1 unaudited (billstatus A), PO2 with
        // cfmstatus D, PO3 with logstatus B; PO4 meets all of them.
        DynamicObject unaudited = order("PO1", "B", "A");
        unaudited.set("billstatus", "A");
        save(unaudited);
        DynamicObject changing = order("PO2", "D", "A");
        DynamicObject shipped = order("PO3", "B", "B");
        DynamicObject good = order("PO4", "B", "A");

        OperationResult result = op("initiatechange", "scp_order", null, unaudited, changing, shipped, good);

        Map<String, String> errors = errors(result, "scp_order");
        assertEquals(Arrays.asList("PO1", "PO2", "PO3"), Arrays.asList(errors.keySet().toArray()));
        // PO3's message mentions partial shipment (部分发货).
        assertTrue(errors.get("PO3").contains("部分发货"));
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    public void initiateChangeRefusedOnTheOrderWhoseChangeIsOpen() {
        DynamicObject good = order("PO1", "B", "A");
        DynamicObject changing = order("PO2", "B", "A");
        DynamicObject unaudited = order("PO3", "B", "A");
        unaudited.set("billstatus", "A");
        save(unaudited);
        // An open change bill (cfmstatus A) linked from PO2 through the tracker; the link is what
        // makes PO2 refused.
        DynamicObject change = save(bill("scp_ordchange", "billno", "C1", "cfmstatus", "A"));
        BFTrackerServiceHelper.addLink("scp_order", (Long) changing.getPkValue(), "scp_ordchange", (Long) change.getPkValue());

        OperationResult result = op("initiatechange", "scp_order", null, good, changing, unaudited);

        Map<String, String> errors = errors(result, "scp_order");
        assertEquals(Arrays.asList("PO2", "PO3"), Arrays.asList(errors.keySet().toArray()));
        // PO2's error is exactly the open-change message, while PO3 fails on its unaudited state.
        assertEquals("订单已有进行中的变更单，请先处理。", errors.get("PO2"));
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    public void execProgressNeedsAuditedOrderWithOpenRow() {
        // logstatus B on an audited order is accepted; the order saved back to billstatus A is
        // refused.
        DynamicObject good = order("PO1", "B", "B");
        DynamicObject saved = order("PO2", "B", "A");
        saved.set("billstatus", "A");
        save(saved);

        OperationResult result = op("execprogress", "scp_order", null, good, saved);

        assertEquals(Collections.singleton("PO2"), errors(result, "scp_order").keySet());
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    public void execScheduleChecksEveryBillOfTheBatch() {
        DynamicObject saved = order("PO1", "B", "A");
        saved.set("billstatus", "A");
        save(saved);
        DynamicObject unmaintained = order("PO2", "B", "A");
        DynamicObject good = order("PO3", "B", "B");
        DynamicObject shipped = order("PO4", "B", "C");
        // Loaded copies in the batch order PO1, PO4, PO2, PO3, which differs from billno order, so
        // the check must reach every bill and not only the first.
        DynamicObject[] bills = {load("scp_order", saved.getPkValue()), load("scp_order", shipped.getPkValue()),
            load("scp_order", unmaintained.getPkValue()), load("scp_order", good.getPkValue())};
        // Only PO3's row gets a schedule; PO2 is refused for lacking one, PO4 for logstatus C, PO1
        // for being unaudited.
        Fixture.set(bills[3].getDynamicObjectCollection("materialentry").get(0), "executeschedule", 1L, "scheduledetail", "50%");

        // The bill objects themselves are passed because Fixture.op passes only ids and would not
        // carry the unsaved schedule on bills[3].
        OperationResult result = OperationServiceHelper.executeOperate("execsche", "scp_order", bills, OperateOption.create());

        Map<String, String> errors = errors(result, "scp_order");
        assertEquals(Arrays.asList("PO1", "PO2", "PO4"), Arrays.asList(errors.keySet().toArray()));
        assertTrue(errors.get("PO2").contains("请先维护执行进度"));
        assertTrue(errors.get("PO4").contains("存在待发货或部分发货"));
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
    }
}
