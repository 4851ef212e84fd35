/*
 * Runs the scp_ordchange operations confirm, agreeorderchange and unaudit through the operation
 * service and checks what each leaves behind. Each test starts from a cleared store and gateway,
 * one saved scp_order PO1 with a single row of qty 5, and a pm_xpurorderbill X1. change() saves a
 * change bill against PO1 and links X1 to it, so results are read by reloading the change bill,
 * the order row and X1's changestatus. Settings rows saved through Fixture.param pick the ERP
 * path, and ErpGatewayService records the events each order received.
 */
package kd.scm.scp.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.stub.service.ErpGatewayService;

public class OrderChangeJobsTest {

    /**
     * Fixed instant for the change row's delivery date, so the write-back check can compare dates
     * with assertEquals and no tolerance.
     */
    private static final Date DELIDATE = new Date(1767225600000L);

    private DynamicObject order;
    private DynamicObject xOrder;

    @Before
    public void setUp() {
        // The bill store and the gateway's registered orders and events are both cleared, so no
        // test sees another test's bills, settings or events.
        Fixture.reset();
        ErpGatewayService.reset();
        order = Fixture.bill("scp_order", "billno", "PO1", "logstatus", "A");
        // poentryid E1 is the key the change row below also carries; qty 5 is the value a
        // write-back replaces with the change's 8.
        Fixture.row(order, "materialentry", "poentryid", "E1", "qty", new BigDecimal("5"));
        Fixture.save(order);
        xOrder = Fixture.save(Fixture.bill("pm_xpurorderbill", "billno", "X1"));
    }

    /** A change bill of the order PO1 (or another), linked from the purchase linking bill. */
    private DynamicObject change(String billstatus, String cfmstatus, String pobillno) {
        // billno is derived from the order number, e.g. CH-PO1; billstatus and cfmstatus are
        // passed in so each test chooses the state the bill starts from.
        DynamicObject change = Fixture.bill("scp_ordchange", "billno", "CH-" + pobillno, "billstatus", billstatus,
            "cfmstatus", cfmstatus, "pobillno", pobillno, "pobillid", order.getPkValue());
        Fixture.row(change, "materialentry", "poentryid", "E1", "qty", new BigDecimal("8"), "entrydelidate", DELIDATE);
        Fixture.save(change);
        // changeStatus() reads X1 afterwards, so this link is what lets a test see whether an
        // operation updated the purchase side.
        BFTrackerServiceHelper.addLink("pm_xpurorderbill", (Long) xOrder.getPkValue(), "pur_ordchange",
            (Long) change.getPkValue());
        return change;
    }

    private DynamicObject orderRow() {
        // Reloads PO1 from the store instead of using the in-memory order, so only values an
        // operation actually saved are seen.
        return Fixture.load("scp_order", order.getPkValue()).getDynamicObjectCollection("materialentry").get(0);
    }

    private String changeStatus() {
        // An empty string means the operation left X1 unchanged; B is what a completed confirm
        // writes.
        return Fixture.load("pm_xpurorderbill", xOrder.getPkValue()).getString("changestatus");
    }

    @Test
    public void confirmAuditsWritesBackOrderAndSyncsEas() {
        // Two setting rows share the apiconfig key, one EASSCM and one EAS, so both values are
        // present when the operation reads the settings.
        Fixture.param("apiconfig", "EASSCM");
        Fixture.param("apiconfig", "EAS");
        // Registers PO1 with the gateway so the ERP call succeeds; easRefusalCancelsConfirm leaves
        // this out to get a refusal.
        ErpGatewayService.addOrder("PO1");
        DynamicObject change = change("B", "A", "PO1");

        OperationResult result = Fixture.op("confirm", "scp_ordchange", null, change);

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject saved = Fixture.load("scp_ordchange", change.getPkValue());
        assertEquals("C", saved.getString("billstatus"));
        assertEquals("B", saved.getString("cfmstatus"));
        // The confirmer id, asserted as 10, and the confirm date are stamped on the change bill.
        assertEquals(10L, saved.getLong("cfm_id"));
        assertNotNull(saved.getDate("cfmdate"));
        // Write-back trace: the order row matched through poentryid E1 goes from qty 5 to the
        // change row's 8 and takes DELIDATE; compareTo ignores BigDecimal scale.
        assertEquals(0, new BigDecimal("8").compareTo(orderRow().getBigDecimal("qty")));
        assertEquals(DELIDATE, orderRow().getDate("delidate"));
        // Exactly one pochangeconfirm event reached the gateway for PO1.
        assertEquals(Collections.singletonList("pochangeconfirm"), ErpGatewayService.events("PO1"));
        assertEquals("B", changeStatus());
    }

    @Test
    public void failedNestedAuditCancelsConfirm() {
        // Adds a refusing validator to the audit operation's metadata, so the audit run as part of
        // agreeorderchange fails.
        List<String> auditValidators = EntityMetadataCache.getDataEntityType("scp_ordchange").getOperations()
            .get("audit").validators;
        auditValidators.add(RefuseAudit.class.getName());
        try {
            DynamicObject change = change("B", "A", "PO1");

            OperationResult result = Fixture.op("agreeorderchange", "scp_ordchange", null, change);

            assertFalse(result.isSuccess());
            assertEquals("refused by the purchaser", result.getMessage());
            // Neither cfmstatus nor X1's changestatus moved, so nothing done before the failed
            // audit was kept.
            assertEquals("A", Fixture.load("scp_ordchange", change.getPkValue()).getString("cfmstatus"));
            assertEquals("", changeStatus());
        } finally {
            // Removed in finally so the validator does not stay on the shared metadata for later
            // tests, even when an assertion fails.
            auditValidators.remove(RefuseAudit.class.getName());
        }
    }

    @Test
    public void easRefusalCancelsConfirm() {
        Fixture.param("apiconfig", "EASSCM");
        Fixture.param("apiconfig", "EAS");
        // No addOrder for PO1, so the gateway refuses and the failure message names the order.
        DynamicObject change = change("C", "A", "PO1");

        OperationResult result = Fixture.op("confirm", "scp_ordchange", null, change);

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().contains("PO1"));
        assertEquals("A", Fixture.load("scp_ordchange", change.getPkValue()).getString("cfmstatus"));
        assertEquals("", changeStatus());
    }

    @Test
    public void newChangeLogicAlertsXkAndRunsConsistencyScene() {
        // XKSCM plus the isNewChangeLogic and scconsistencyservice flags select the path that, per
        // the assertions, sends doOrderAlertConfirm2 and leaves the order row at qty 5 instead of
        // writing 8 back.
        Fixture.param("apiconfig", "XKSCM");
        Fixture.param("isNewChangeLogic", "Y");
        Fixture.param("scconsistencyservice", "Y");
        ErpGatewayService.addOrder("PO1");
        DynamicObject change = change("C", "A", "PO1");

        OperationResult result = Fixture.op("agreeorderchange", "scp_ordchange", null, change);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("B", Fixture.load("scp_ordchange", change.getPkValue()).getString("cfmstatus"));
        assertEquals(Collections.singletonList("doOrderAlertConfirm2"), ErpGatewayService.events("PO1"));
        assertEquals(0, new BigDecimal("5").compareTo(orderRow().getBigDecimal("qty")));
        assertEquals("B", changeStatus());
    }

    @Test
    public void unauditRefusedWhileOrderHasOpenChange() {
        // An already confirmed change of PO1, which the unaudit below asks to reverse.
        DynamicObject confirmed = change("C", "C", "PO1");
        // A second change of PO1 still open (cfmstatus A, origin 1), found through pobillno rather
        // than a tracker link; its presence is what refuses the unaudit of confirmed.
        Fixture.save(Fixture.bill("scp_ordchange", "billno", "CH-open", "billstatus", "B", "cfmstatus", "A",
            "pobillno", "PO1", "origin", "1"));
        // A confirmed change of PO2 with no open sibling, so it unaudits and its billstatus falls
        // to A.
        DynamicObject other = change("C", "C", "PO2");

        OperationResult result = Fixture.op("unaudit", "scp_ordchange", null, confirmed, other);

        assertFalse(result.isSuccess());
        // The single checked error belongs to confirmed, and other still unaudits, so one refused
        // bill does not stop the rest of the batch.
        assertEquals(confirmed.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("订单已有进行中的变更单，请先处理。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("C", Fixture.load("scp_ordchange", confirmed.getPkValue()).getString("billstatus"));
        assertEquals("A", Fixture.load("scp_ordchange", other.getPkValue()).getString("billstatus"));
    }

    /** An audit check of the purchaser's, registered for one test. */
    public static class RefuseAudit extends AbstractValidator {
        /**
         * One error per entity, so every bill under audit fails with the same message.
         */
        @Override
        public void validate() {
            for (ExtendedDataEntity entity : getDataEntities()) {
                addErrorMessage(entity, "refused by the purchaser");
            }
        }
    }
}
