/*
 * Exercises delivery-side operations and push plugins against Fixture and the ERP gateway stub.
 * The operations covered are auditing accept applications, revoking and submitting deliveries
 * (scp_saloutstock), and converting orders into deliveries, receipts and accept applications.
 * Tests seed bills with helpers such as order(), apply() and delivery(), then either run an
 * operation with op() or call one plugin hook directly. Afterwards they reload the bills and check
 * what was written back. Expected quantities are differences or products of the seeded figures,
 * worked out next to each assert.
 */
package kd.scm.scp.opplugin;

import static kd.scm.scp.opplugin.Fixture.bill;
import static kd.scm.scp.opplugin.Fixture.load;
import static kd.scm.scp.opplugin.Fixture.op;
import static kd.scm.scp.opplugin.Fixture.param;
import static kd.scm.scp.opplugin.Fixture.row;
import static kd.scm.scp.opplugin.Fixture.save;
import static kd.scm.scp.opplugin.Fixture.sourceRows;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.stub.service.ErpGatewayService;
import kd.bos.url.UrlService;
import kd.scm.common.util.DateUtil;
import kd.scm.scp.opplugin.botp.ScpOrderToAcceptApplyPlugin;
import kd.scm.scp.opplugin.botp.ScpOrderToReceivePlugin;
import kd.scm.scp.opplugin.botp.ScpOrderToSaloutstockPlugin;
import kd.scm.scp.opplugin.botp.ScpReceiveToSalOutStockPlugin;

public class DeliveryJobsTest {

    @Before
    public void setUp() {
        // Clears stored bills and recorded gateway calls so that each test starts empty.
        Fixture.reset();
        ErpGatewayService.reset();
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    private static String num(DynamicObject obj, String field) {
        // Normalises the decimal so that 13.560 and 13.56 compare as the same text.
        return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static DynamicObject row0(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry").get(0);
    }

    private static DynamicObject reload(DynamicObject bill) {
        // Reads the persisted copy by entity name and pk; the tests expect null once the bill has
        // been deleted.
        return load(bill.getDynamicObjectType().getName(), bill.getPkValue());
    }

    private static Date date(String text) {
        return DateUtil.string2date(text, "yyyy-MM-dd HH:mm:ss");
    }

    /** Order PO1, unconfirmed, row PE1 of 10 with the given delivered quantity. */
    private static DynamicObject order(String delivered) {
        // cfmstatus 'A' is the unconfirmed start; the delivered quantity goes into both the unit
        // field and the base field.
        DynamicObject order = bill("scp_order", "billno", "PO1", "cfmstatus", "A");
        row(order, "materialentry", "poentryid", "PE1", "qty", dec("10"), "basicqty", dec("10"),
            "relateoutstockqty", dec(delivered), "relateoutstockbaseqty", dec(delivered));
        return save(order);
    }

    private static DynamicObject apply(String billno, String qty) {
        // Saved at billstatus B, ahead of the audit that the test runs on it.
        DynamicObject apply = bill("scp_accept_apply", "billno", billno, "billstatus", "B");
        row(apply, "materialentry", "poentryid", "PE1", "qty", dec(qty), "basicqty", dec(qty));
        return save(apply);
    }

    /** An audited delivery of 4 from order row PE1, a row per receipt auto-created for it. */
    private static DynamicObject delivery(String billno, String logstatus, String... recNos) {
        DynamicObject delivery = bill("scp_saloutstock", "billno", billno, "billstatus", "C", "logstatus", logstatus);
        // With no receipt numbers, one row with an empty autorecbillno is still added, so the
        // delivery always has at least one row.
        for (String recNo : recNos.length == 0 ? new String[] {""} : recNos) {
            row(delivery, "materialentry", "poentryid", "PE1", "qty", dec("4"), "basicqty", dec("4"), "autorecbillno", recNo);
        }
        return save(delivery);
    }

    private static DynamicObject receipt(String billno, String billstatus) {
        return save(bill("im_purreceivebill", "billno", billno, "billstatus", billstatus));
    }

    private static void convert(AbstractConvertPlugIn plugin, DynamicObject target) {
        // Wraps one target bill in an entity set so that a plugin's afterConvert can be called
        // without running a full push.
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.add(target.getDynamicObjectType().getName(), target);
        plugin.afterConvert(new AfterConvertEventArgs(set));
    }

    /**
     * Auditing apply AA1 of 4 against a 10 order sets the apply and its row to logistics status C
     * and builds a mobile link that ends with the account id. It also sets order cfmstatus E, adds
     * 4 to delivered and marks the row B. A second apply of 6, sent through the data-handle path,
     * brings delivered to 4 + 6 = 10 and the row to C.
     */
    @Test
    public void auditAcceptApplyConfirmsOrderAndCountsDelivery() {
        DynamicObject order = order("0");
        // The account id set here has to appear at the end of the link.
        RequestContext.get().setAccountId("acc1");
        DynamicObject apply = apply("AA1", "4");
        assertTrue(op("audit", "scp_accept_apply", null, apply).isSuccess());

        DynamicObject saved = reload(apply);
        assertEquals("C", saved.getString("logstatus"));
        assertEquals("C", row0(saved).getString("rowlogstatus"));
        assertEquals(UrlService.getDomainContextUrl() + "/mobile.html?form=pur_batreceive_m&pkId=" + apply.getPkValue()
            + "&accountId=acc1", saved.getString("qcodeurl"));
        DynamicObject po = reload(order);
        assertEquals("E", po.getString("cfmstatus"));
        assertEquals("4", num(row0(po), "relateoutstockbaseqty"));
        assertEquals("B", row0(po).getString("rowlogstatus"));

        // the same through the data-handle scene
        param("scconsistencyservice", "Y");
        assertTrue(op("audit", "scp_accept_apply", null, apply("AA2", "6")).isSuccess());
        po = reload(order);
        assertEquals("10", num(row0(po), "relateoutstockqty"));
        assertEquals("C", row0(po).getString("rowlogstatus"));
    }

    /**
     * Unauditing a delivery of 3 + 1 (base 6 + 2) reverses what it caused. The order drops to 5 −
     * 3 − 1 = 1, and the base quantity to 10 − 6 − 2 = 2. Auto-receipt REC1 is deleted, the
     * consume record linked to the delivery is deleted, and one 'saloutunaudit' event reaches the
     * gateway.
     */
    @Test
    public void revokeDeliveryUndoesWhatItLeft() {
        DynamicObject order = order("5");
        // The base fields differ from the unit fields so that the two subtractions can be told
        // apart.
        Fixture.set(row0(order), "basicqty", dec("20"), "relateoutstockbaseqty", dec("10"));
        save(order);
        DynamicObject type = save(bill("bd_biztype", "number", "OM1"));
        // The delivery's business type OM1 is listed in cpombiztypes, and consumption is set to
        // the delivery moment; under this setup the consume record is expected to be removed.
        param("cpombiztypes", "OM1");
        param("consumemoment", "saloutstock");
        param("apiconfig", "EAS");
        // Registers D1 with the gateway stub, whose recorded events for D1 are checked at the end.
        ErpGatewayService.addOrder("D1");
        DynamicObject receipt = receipt("REC1", "A");
        DynamicObject delivery = delivery("D1", "C", "REC1");
        delivery.set("businesstype", type.getPkValue());
        Fixture.set(row0(delivery), "qty", dec("3"), "basicqty", dec("6"));
        row(delivery, "materialentry", "poentryid", "PE1", "qty", dec("1"), "basicqty", dec("2"));
        save(delivery);
        DynamicObject consume = bill("scp_moduleconsume");
        // The consume record links to the delivery through its pk, written as text in subsaloutid.
        row(row(consume, "materialentry"), "subentryentity", "subsaloutid", delivery.getPkValue().toString());
        save(consume);

        assertTrue(op("unaudit", "scp_saloutstock", null, delivery).isSuccess());
        DynamicObject saved = reload(delivery);
        assertEquals("A", saved.getString("billstatus"));
        // Both logistics statuses go back to a single space.
        assertEquals(" ", saved.getString("logstatus"));
        assertEquals(" ", row0(saved).getString("rowlogstatus"));
        assertNull(reload(receipt));
        assertEquals("2", num(row0(reload(order)), "relateoutstockbaseqty"));
        assertEquals("1", num(row0(reload(order)), "relateoutstockqty"));
        assertNull(reload(consume));
        assertEquals(Collections.singletonList("saloutunaudit"), ErpGatewayService.events("D1"));
    }

    /**
     * Four deliveries are each blocked for a different reason: logistics status E, G or H, or
     * auto-created receipt REC2 at status B. There is one message per delivery, the fourth names
     * REC2, and every delivery stays at status C.
     */
    @Test
    public void revokeRefusedOnceReceivedStockedRefusedOrAutoReceiptInProcess() {
        // Auto-receive is on, so the state of the auto-created receipt is taken into account.
        param("apiconfig", "CQSCM");
        param("isautoreceive", "Y");
        receipt("REC2", "B");
        DynamicObject[] deliveries = {delivery("D1", "E"), delivery("D2", "G"), delivery("D3", "H"), delivery("D4", "C", "REC2")};
        OperationResult result = op("unaudit", "scp_saloutstock", null, deliveries);
        assertEquals(4, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(3).getMessage().contains("REC2"));
        for (DynamicObject delivery : deliveries) {
            assertEquals("C", reload(delivery).getString("billstatus"));
        }
    }

    /**
     * If any one auto-created receipt cannot be deleted (REC3 at status C), the whole revoke fails
     * and the message names REC3. REC1, at status A, is not deleted either.
     */
    @Test
    public void revokeCancelledWhenAnAutoReceiptCannotBeDeleted() {
        DynamicObject open = receipt("REC1", "A");
        receipt("REC3", "C");
        DynamicObject delivery = delivery("D1", "C", "REC1", "REC3");
        OperationResult result = op("unaudit", "scp_saloutstock", null, delivery);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("REC3"));
        assertEquals("C", reload(delivery).getString("billstatus"));
        assertNotNull(reload(open));
    }

    /**
     * With shelf-life management on for the material in the bill's org, submit rejects a bill that
     * has a production date but no due date. A bill with both dates passes, so the rejected bill
     * keeps an empty billstatus while the other becomes B.
     */
    @Test
    public void submitNeedsBothDatesWhenShelfLifeIsManaged() {
        DynamicObject org = save(bill("bos_org"));
        DynamicObject material = save(bill("bd_material"));
        save(bill("bd_materialinventoryinfo", "materialid", material.getPkValue(), "createorg", org.getPkValue(),
            "enableshelflifemgr", true));
        DynamicObject[] bills = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            bills[i] = bill("scp_saloutstock", "org", org.getPkValue());
            // Only bill 0 lacks a duedate.
            row(bills[i], "materialentry", "material", material.getPkValue(), "proddate", new Date(), "duedate", i == 0 ? null : new Date());
            save(bills[i]);
        }
        OperationResult result = op("submit", "scp_saloutstock", null, bills);
        // The validation error is attached to bill 0's pk.
        assertEquals(bills[0].getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("", reload(bills[0]).getString("billstatus"));
        assertEquals("B", reload(bills[1]).getString("billstatus"));
    }

    /**
     * Three order rows are pushed to a delivery: row 0 of 10 with 4 delivered is open, row 1 has
     * entrystatus B, and row 2 of 3 is fully delivered. Only the quantity still to deliver is
     * carried over, and conversion fills org, contact person and settlement org.
     */
    @Test
    public void pushOrderToDeliveryTakesWhatIsStillToDeliver() {
        // A bizperson record for the current user at status C, which conversion is expected to
        // pick as contacter.
        DynamicObject person = save(bill("scp_bizperson", "user", UserServiceHelper.getCurrentUserId(), "status", "C"));
        DynamicObject order = bill("scp_order");
        row(order, "materialentry", "qty", dec("10"), "basicqty", dec("10"), "relateoutstockqty", dec("4"),
            "relateoutstockbaseqty", dec("4"));
        row(order, "materialentry", "qty", dec("5"), "entrystatus", "B");
        row(order, "materialentry", "qty", dec("3"), "relateoutstockqty", dec("3"));
        save(order);
        Object shippedId = order.getDynamicObjectCollection("materialentry").get(2).getPkValue();
        Object openId = row0(order).getPkValue();
        Object closedId = order.getDynamicObjectCollection("materialentry").get(1).getPkValue();
        List<ListSelectedRow> selected = Arrays.asList(new ListSelectedRow(order.getPkValue(), openId),
            new ListSelectedRow(order.getPkValue(), closedId), new ListSelectedRow(order.getPkValue(), shippedId));
        ScpOrderToSaloutstockPlugin plugin = new ScpOrderToSaloutstockPlugin();
        // Runs the row filter with ignorechecksource on and then off, building a fresh condition
        // each time on the same plugin.
        for (String ignore : new String[] {"true", "false"}) {
            plugin.setOption(OperateOption.create());
            plugin.getOption().setVariableValue("ignorechecksource", ignore);
            BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selected);
            plugin.beforeBuildRowCondition(condition);
            // the refused row is excluded unless the check is ignored
            assertEquals(!"true".equals(ignore), condition.getCustFilterExpression().contains("not in (" + closedId + ")"));
            // the fully shipped row never reaches the source query
            assertEquals("true".equals(ignore) ? Arrays.asList(openId, closedId) : Arrays.asList(openId),
                sourceRows("scp_order", "materialentry", condition.getCustQFilters()));
        }

        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        // The plugin adds its source fields to the query args, and the test then queries exactly
        // those fields itself.
        plugin.afterBuildQueryParemeter(query);
        DynamicObjectCollection source = QueryServiceHelper.query("scp_order",
            "materialentry.id,materialentry.qty qty,materialentry.basicqty basicqty",
            new QFilter[] {new QFilter("materialentry.id", "=", openId)});
        Map<String, DynamicProperty> properties = new HashMap<>();
        for (String field : query.getSrcFields()) {
            properties.put(field, source.getDynamicObjectType().getProperty(field));
        }
        plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(new ArrayList<>(source), properties));
        // Still to deliver: 10 − 4 = 6, for both qty and basicqty.
        assertEquals("6", num(source.get(0), "qty"));
        assertEquals("6", num(source.get(0), "basicqty"));

        DynamicObject target = bill("scp_saloutstock", "settleorg", 7L, "sumqty", dec("6"));
        row(target, "materialentry", "qty", source.get(0).getBigDecimal("qty"), "price", dec("2"), "taxprice", dec("2.26"));
        // A zero-quantity row that conversion is expected to drop.
        row(target, "materialentry", "qty", BigDecimal.ZERO);
        convert(plugin, target);
        assertEquals(RequestContext.get().getOrgId(), target.getLong("org_id"));
        assertEquals(person.getPkValue(), target.get("contacter_id"));
        assertEquals(1, target.getDynamicObjectCollection("materialentry").size());
        assertEquals(7L, row0(target).getLong("entrysettleorg_id"));
        // 6 × 2.26 = 13.56.
        assertEquals("13.56", num(row0(target), "taxamount"));
        // The header sumqty stays 6; conversion does not add the rows on top of it.
        assertEquals("6", num(target, "sumqty"));
    }

    /**
     * Receipt conversion computes row amount 3 × 10 = 30 and tax 3 × 11.3 − 30 = 3.9, and copies
     * settleorg 7 onto the row. Delivery conversion from a receipt sets sumqty to 2 + 3 = 5
     * instead of adding to the seeded 5. Row 0's tax amount there is 2 × 1.13 = 2.26.
     */
    @Test
    public void pushOrderToReceiptThenToDeliveryRecomputesRowsAndTotalsThemOnce() {
        DynamicObject receipt = bill("scp_receive", "settleorg", 7L);
        row(receipt, "materialentry", "qty", dec("3"), "price", dec("10"), "taxprice", dec("11.3"));
        convert(new ScpOrderToReceivePlugin(), receipt);
        assertEquals("30", num(row0(receipt), "amount"));
        assertEquals("3.9", num(row0(receipt), "tax"));
        assertEquals(7L, row0(receipt).getLong("entrysettleorg_id"));

        DynamicObject delivery = bill("scp_saloutstock", "sumqty", dec("5"));
        row(delivery, "materialentry", "qty", dec("2"), "price", dec("1"), "taxprice", dec("1.13"));
        row(delivery, "materialentry", "qty", dec("3"));
        convert(new ScpReceiveToSalOutStockPlugin(), delivery);
        assertEquals("5", num(delivery, "sumqty"));
        assertEquals("2.26", num(row0(delivery), "taxamount"));
    }

    /**
     * Order row 0 has a tax amount of 100 with 30 accepted; row 1 has 50 with all 50 accepted, so
     * only row 0 passes the filter. A splitrow plan of 1 and 2 then turns one target row into two.
     */
    @Test
    public void pushOrderToAcceptApplySplitsRowsByDeliveryPlan() {
        DynamicObject order = bill("scp_order");
        row(order, "materialentry", "poentryid", "PE1", "taxamount", dec("100"), "relateapaccepttaxamount", dec("30"),
            "sumapaccepttaxamount", dec("20"));
        row(order, "materialentry", "taxamount", dec("50"), "relateapaccepttaxamount", dec("50"));
        save(order);
        ScpOrderToAcceptApplyPlugin plugin = new ScpOrderToAcceptApplyPlugin();
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(Collections.emptyList());
        plugin.beforeBuildRowCondition(condition);
        assertTrue(condition.getCustFilterExpression().contains("materialentry.taxamount >"));
        assertEquals(Arrays.asList(row0(order).getPkValue()), sourceRows("scp_order", "materialentry", condition.getCustQFilters()));

        String src = row0(order).getPkValue().toString();
        plugin.getOption().setVariableValue("splitstrategy", "splitrow");
        // The option key is the source row id; the value is a JSON list of plans whose keys end
        // with that same id.
        plugin.getOption().setVariableValue(src, "[{\"qty_" + src + "\":\"1\",\"promisedate_" + src
            + "\":\"2024-05-01 00:00:00\"},{\"qty_" + src + "\":\"2\",\"promisedate_" + src + "\":\"2024-06-01 00:00:00\"}]");
        DynamicObject target = bill("scp_accept_apply");
        row(target, "materialentry", "poentryid", "PE1", "srcentryid", src, "taxamount", dec("100"), "taxrate", dec("13"));
        convert(plugin, target);

        DynamicObjectCollection rows = target.getDynamicObjectCollection("materialentry");
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(1).getInt("seq"));
        assertEquals("2", num(rows.get(1), "qty"));
        // What is left to accept: 100 − 30 = 70. Net at rate 13 is 70 / 1.13 ≈ 61.95.
        assertEquals("70", num(rows.get(1), "taxamount"));
        assertEquals("61.95", num(rows.get(1), "amount"));
        assertEquals("70", num(target, "sumtaxamount"));
        // The header date is the later of the two promise dates.
        assertEquals(date("2024-06-01 00:00:00"), target.getDate("delidate"));
        assertEquals(RequestContext.get().getOrgId(), target.getLong("org_id"));
    }

    /**
     * With splitbill, quantity and promise date come from option keys suffixed with source row id
     * 501, not from a JSON plan. Order row PE2 is already fully accepted at 100 of 100, yet the
     * row still gets a tax amount.
     */
    @Test
    public void pushOrderToAcceptApplySplitBillTakesTheOptionValues() {
        DynamicObject order = bill("scp_order");
        row(order, "materialentry", "poentryid", "PE2", "taxamount", dec("100"), "relateapaccepttaxamount", dec("100"),
            "sumapaccepttaxamount", dec("100"), "iscontrolamountup", true, "amountup", dec("120"));
        save(order);
        ScpOrderToAcceptApplyPlugin plugin = new ScpOrderToAcceptApplyPlugin();
        plugin.getOption().setVariableValue("splitstrategy", "splitbill");
        plugin.getOption().setVariableValue("qty_501", "2");
        plugin.getOption().setVariableValue("promisedate_501", "2024-05-01 00:00:00");
        DynamicObject target = bill("scp_accept_apply");
        row(target, "materialentry", "srcentryid", "501", "qty", dec("5"), "poentryid", "PE2", "taxrate", dec("13"));
        convert(plugin, target);
        // Option qty 2 replaces the row's own 5.
        assertEquals("2", num(row0(target), "qty"));
        // Amount upper-limit control on: what is left to accept runs up to amountup, not taxamount.
        assertEquals("20", num(row0(target), "taxamount"));
        // The header date comes from the promisedate_501 option.
        assertEquals(date("2024-05-01 00:00:00"), target.getDate("delidate"));
    }
}
