/*
 * Drives the check-bill (scp_check) and invoice (scp_invoice) operations through Fixture's op,
 * save and load. Each test asserts the quantities and amounts these operations write back to
 * inbound bill IN1, order PO1 and each other. setUp gives every test fresh records: IN1 with one
 * row of 10, and PO1 with row PE1. The helpers check() and invoice() build rows that point at that
 * IN1 row and at PE1, priced at 10 net and 11.3 with tax per unit, so each expected amount is a
 * quantity times one of those prices.
 */
package kd.scm.scp.opplugin;

import static kd.scm.scp.opplugin.Fixture.bill;
import static kd.scm.scp.opplugin.Fixture.load;
import static kd.scm.scp.opplugin.Fixture.op;
import static kd.scm.scp.opplugin.Fixture.param;
import static kd.scm.scp.opplugin.Fixture.row;
import static kd.scm.scp.opplugin.Fixture.save;
import static kd.scm.scp.opplugin.Fixture.sourceRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.service.InvoiceCloudService;
import kd.scm.scp.opplugin.botp.ScpCheckToScpInvoiceBusiTypeGByPlugin;
import kd.scm.scp.opplugin.botp.ScpCheckToScpInvoicePlugin;
import kd.scm.scp.opplugin.botp.ScpInvoiceWriteBackPlugin;

public class CheckInvoiceJobsTest {

    /** Purchase inbound IN1, one row of 10; order PO1 with row PE1. */
    private DynamicObject inbill;
    private DynamicObject order;

    @Before
    public void setUp() {
        // Both resets run before anything is saved, so no test sees another test's bills or cloud
        // invoices.
        Fixture.reset();
        InvoiceCloudService.reset();
        inbill = bill("im_purinbill", "billno", "IN1");
        row(inbill, "billentry", "qty", dec("10"));
        save(inbill);
        order = bill("scp_order", "billno", "PO1");
        row(order, "materialentry", "poentryid", "PE1");
        save(order);
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    private static void assertDec(String expected, BigDecimal actual) {
        // stripTrailingZeros with toPlainString makes 45.20 and 45.2 compare equal, and keeps 10
        // from printing as 1E+1.
        assertEquals(expected, actual.stripTrailingZeros().toPlainString());
    }

    private static DynamicObject first(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0);
    }

    private BigDecimal src(String field) {
        // Reloads IN1 on every call, so the value read is what the operations persisted, not the
        // in-memory inbill.
        return first(load("im_purinbill", inbill.getPkValue()), "billentry").getBigDecimal(field);
    }

    private BigDecimal orderRow(String field) {
        return first(load("scp_order", order.getPkValue()), "materialentry").getBigDecimal(field);
    }

    /** A saved check: one row from IN1 on order PO1, qty at 10 (11.3 with tax) each. */
    private DynamicObject check(String billno, String status, int qty, int unmatchQty) {
        // Amounts follow qty: with qty 10, amount1 is 100, and taxamount1 and actchecktaxamount
        // are both 113.
        DynamicObject check = bill("scp_check", "billno", billno, "billstatus", status);
        BigDecimal q = BigDecimal.valueOf(qty);
        row(check, "entryentity1", "qty1", q, "unmatchqty1", BigDecimal.valueOf(unmatchQty), "amount1", q.multiply(dec("10")),
            "taxamount1", q.multiply(dec("11.3")), "actchecktaxamount", q.multiply(dec("11.3")), "srcbilltype1", "im_purinbill",
            "srcentryid1", first(inbill, "billentry").getPkValue(), "pobillno1", "PO1", "poentryid1", "PE1");
        return save(check);
    }

    /** An unsaved invoice made from CK1: one goods row of IN1 / PE1. */
    private DynamicObject invoice(String billno, int qty) {
        // Left unsaved so each test decides when to save it; checkbillno CK1 ties it to the check
        // built under that number.
        DynamicObject invoice = bill("scp_invoice", "billno", billno, "checkbillno", "CK1", "invoiceid", "K1",
            "invoicecode", "C1", "invoiceno", "N1");
        row(invoice, "entryentity1", "qty1", BigDecimal.valueOf(qty), "taxamount1", BigDecimal.valueOf(qty).multiply(dec("11.3")),
            "srcbilltype1", "im_purinbill", "srcentryid1", first(inbill, "billentry").getPkValue(), "poentryid1", "PE1");
        return invoice;
    }

    /**
     * Saving a check again must not add its quantity to IN1 a second time. The unmatched and
     * invoiced figures are rebuilt from the rows: unmatched 6 gives 6 × 11.3 = 67.8 and 6 × 10 =
     * 60, and INV1's 4 gives suminvqty1 4 and 4 × 11.3 = 45.2.
     */
    @Test
    public void checkSavedTwiceCountsOnce() {
        DynamicObject check = check("CK1", "A", 10, 6);
        save(invoice("INV1", 4));
        assertTrue(op("save", "scp_check", null, check).isSuccess());
        assertTrue(op("save", "scp_check", null, check).isSuccess());
        DynamicObject row = first(load("scp_check", check.getPkValue()), "entryentity1");
        // Still 10 after two saves, which equals the check row's own qty.
        assertDec("10", src("checkqty"));
        assertDec("67.8", row.getBigDecimal("unmatchtaxamount1"));
        assertDec("60", row.getBigDecimal("unmatchamount1"));
        assertDec("4", row.getBigDecimal("suminvqty1"));
        assertDec("45.2", row.getBigDecimal("suminvamount1"));
    }

    /**
     * An option value keyed by the check row's id sets the invoiceable quantity to 7, which here
     * also equals IN1's 10 less its matched 3. The submit still succeeds, and it reports the
     * change from 10 to 7 for row 1 as an info message.
     */
    @Test
    public void checkSubmitTakesOptionQtyAndWarns() {
        DynamicObject check = check("CK1", "A", 10, 10);
        first(inbill, "billentry").set("matchqty", dec("3"));
        save(inbill);
        OperateOption option = OperateOption.create();
        option.setVariableValue(first(check, "entryentity1").getString("id"), "7");
        OperationResult result = op("submit", "scp_check", option, check);
        assertTrue(result.isSuccess());
        assertEquals("第1行：可开票数量已从10变成7。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        DynamicObject row = first(load("scp_check", check.getPkValue()), "entryentity1");
        assertDec("7", row.getBigDecimal("unmatchqty1"));
        // 7 × 11.3 = 79.1.
        assertDec("79.1", row.getBigDecimal("unmatchtaxamount1"));
    }

    /**
     * Audit and unaudit switch cfmstatus, strip a trailing bracketed suffix from the billno, and
     * move IN1's matchqty up and down by the check quantity.
     */
    @Test
    public void checkAuditThenUnauditKeepsMatchedQty() {
        DynamicObject check = check("CK1(已打回)", "B", 10, 10);
        assertTrue(op("audit", "scp_check", null, check).isSuccess());
        DynamicObject saved = load("scp_check", check.getPkValue());
        assertEquals("A", saved.getString("cfmstatus"));
        // The trailing '(已打回)' is removed from the billno during audit.
        assertEquals("CK1", saved.getString("billno"));
        assertDec("10", src("matchqty"));

        // Only the last bracketed group is dropped during unaudit; the parentheses earlier in the
        // number stay.
        save(Fixture.set(saved, "billno", "DZ(2026)-0031(已打回)"));
        assertTrue(op("unaudit", "scp_check", null, check).isSuccess());
        saved = load("scp_check", check.getPkValue());
        // After unaudit a check holds a single space in cfmstatus, not an empty string.
        assertEquals(" ", saved.getString("cfmstatus"));
        assertEquals("DZ(2026)-0031", saved.getString("billno"));
        // The 10 that audit added is taken back to 0.
        assertDec("0", src("matchqty"));
    }

    /**
     * Deleting CK1 leaves only CK2's 3 on IN1 and on PE1. The order total is recomputed from the
     * remaining check as 3 × 11.3 = 33.9; the seeded 99 is not adjusted.
     */
    @Test
    public void checkDeleteTakesItsQuantitiesOut() {
        DynamicObject gone = check("CK1", "A", 10, 10);
        check("CK2", "C", 3, 3);
        save(Fixture.set(order, "sumcheckamount", dec("99")));
        assertTrue(op("delete", "scp_check", null, gone).isSuccess());
        assertNull(load("scp_check", gone.getPkValue()));
        assertDec("3", src("checkqty"));
        assertDec("3", orderRow("checkqty"));
        assertDec("33.9", load("scp_order", order.getPkValue()).getBigDecimal("sumcheckamount"));
        // A delete call with no bills reports failure.
        assertFalse(op("delete", "scp_check", null).isSuccess());
    }

    /**
     * Walks one invoice through save, submit, audit and two unaudits, checking the check row, the
     * order row and the billno suffix handling at each step.
     */
    @Test
    public void invoiceSaveSubmitAuditUnaudit() {
        DynamicObject check = check("CK1", "A", 10, 10);
        DynamicObject invoice = save(invoice("INV1(已打回)", 4));
        assertTrue(op("save", "scp_invoice", null, invoice).isSuccess());
        // Saving the invoice adds its 4 to the check row's invoiced quantity.
        assertDec("4", first(load("scp_check", check.getPkValue()), "entryentity1").getBigDecimal("suminvqty1"));
        assertTrue(op("submit", "scp_invoice", null, invoice).isSuccess());
        // Submit strips the suffix from the billno.
        assertEquals("INV1", load("scp_invoice", invoice.getPkValue()).getString("billno"));
        assertTrue(op("audit", "scp_invoice", null, invoice).isSuccess());
        assertEquals("A", load("scp_invoice", invoice.getPkValue()).getString("cfmstatus"));
        // Audit writes 4 and 4 × 11.3 = 45.2 to the order row.
        assertDec("4", orderRow("invoiceqty"));
        assertDec("45.2", orderRow("invoiceamount"));

        save(Fixture.set(load("scp_invoice", invoice.getPkValue()), "billno", "PR-INV-0007(Rejected)"));
        assertTrue(op("unaudit", "scp_invoice", null, invoice).isSuccess());
        DynamicObject saved = load("scp_invoice", invoice.getPkValue());
        // Unlike the check bill, an unaudited invoice holds an empty cfmstatus.
        assertEquals("", saved.getString("cfmstatus"));
        assertEquals("PR-INV-0007", saved.getString("billno"));
        assertDec("0", orderRow("invoiceqty"));

        // A second audit and unaudit round, with parentheses inside the number, still drops only
        // the trailing group.
        save(Fixture.set(saved, "billno", "PR(7)-INV(已打回)"));
        assertTrue(op("audit", "scp_invoice", null, invoice).isSuccess());
        assertTrue(op("unaudit", "scp_invoice", null, invoice).isSuccess());
        assertEquals("PR(7)-INV", load("scp_invoice", invoice.getPkValue()).getString("billno"));
    }

    /**
     * A goods row with quantity 0 makes the save fail, and the message names invoice INV1 and row
     * 1.
     */
    @Test
    public void goodsLineWithZeroQtyCancels() {
        DynamicObject invoice = save(invoice("INV1", 0));
        OperationResult result = op("save", "scp_invoice", null, invoice);
        assertFalse(result.isSuccess());
        assertEquals("发票INV1第1行：货物行的数量不能为0。", result.getMessage());
    }

    /**
     * Deleting a saved invoice clears its id K1 wherever the check holds it, takes back the
     * invoiced quantity, and removes code C1 / number N1 from the cloud stub.
     */
    @Test
    public void invoiceDeleteClearsCheckAndCloud() {
        DynamicObject check = check("CK1", "A", 10, 10);
        row(check, "materialentry", "invoiceid", "K1");
        first(check, "entryentity1").set("invoiceid1", "K1");
        // Two entryentity2 rows: only the row with K1 is expected to be removed, and the row with
        // K2 stays.
        row(check, "entryentity2", "invoiceid2", "K1");
        row(check, "entryentity2", "invoiceid2", "K2");
        save(check);
        DynamicObject invoice = save(invoice("INV1", 4));
        assertTrue(op("save", "scp_invoice", null, invoice).isSuccess());
        // Registers the invoice in the cloud stub so that the delete finds it there.
        InvoiceCloudService.addInvoice("C1", "N1");

        assertTrue(op("delete", "scp_invoice", null, invoice).isSuccess());
        DynamicObject saved = load("scp_check", check.getPkValue());
        assertEquals("", first(saved, "materialentry").getString("invoiceid"));
        assertEquals("", first(saved, "entryentity1").getString("invoiceid1"));
        // The 4 that the invoice's save added is taken back out.
        assertDec("0", first(saved, "entryentity1").getBigDecimal("suminvqty1"));
        assertEquals(1, saved.getDynamicObjectCollection("entryentity2").size());
        assertEquals("K2", first(saved, "entryentity2").getString("invoiceid2"));
        assertFalse(InvoiceCloudService.holds("C1", "N1"));
        assertNull(load("scp_invoice", invoice.getPkValue()));
    }

    /**
     * With the cloud stub empty the delete fails, the message contains number N1, and the invoice
     * stays stored.
     */
    @Test
    public void invoiceTheCloudDoesNotHoldIsNotDeleted() {
        DynamicObject invoice = save(invoice("INV1", 4));
        OperationResult result = op("delete", "scp_invoice", null, invoice);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().contains("N1"));
        assertNotNull(load("scp_invoice", invoice.getPkValue()));
    }

    /**
     * Covers three hooks of the push from check to invoice: the source-row filter, the
     * business-type regrouping of source rows, and the header totals after conversion.
     */
    @Test
    public void pushCheckToInvoice() {
        param("writeoffkey", "Y");
        // splitbusinesstypes pairs 11 with 12, and pur_deductbill is named as a deduction bill
        // type.
        param("splitbusinesstypes", "11:12");
        param("deductbilltypes", "pur_deductbill");
        DynamicObject check = check("CK1", "C", 10, 10);
        // Row 0 is the only row expected to reach the source query: type 11, 10 in, 10 unmatched.
        first(check, "entryentity1").set("businesstype_in1", 11L);
        first(check, "entryentity1").set("inqty1", dec("10"));
        // Rows 1 to 3 are a deduction row of type 13, a row of 5 already invoiced in full, and a
        // row of 5 with no unmatched quantity.
        row(check, "entryentity1", "srcbilltype1", "pur_deductbill", "businesstype_in1", 13L);
        row(check, "entryentity1", "inqty1", dec("5"), "unmatchqty1", dec("5"), "suminvqty1", dec("5"),
            "businesstype_in1", 11L);
        row(check, "entryentity1", "inqty1", dec("5"), "businesstype_in1", 11L);
        row(check, "entryentity2", "invoiceid2", "K1", "invoicecode", "C9", "invoiceno", "N9", "note2", "R");
        save(check);

        ScpCheckToScpInvoicePlugin plugin = new ScpCheckToScpInvoicePlugin();
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(new ArrayList<>());
        plugin.beforeBuildRowCondition(condition);
        // a fully invoiced row and one with nothing left unmatched stay out of the source query
        assertEquals(Arrays.asList(first(check, "entryentity1").getPkValue()),
            sourceRows("scp_check", "entryentity1", condition.getCustQFilters()));
        assertEquals("您所选的分录已全部开票或未核销数量不等于0。", condition.getCustFilterDesc());

        DynamicObjectCollection rows = QueryServiceHelper.query("scp_check",
            "entryentity1.srcbilltype1 srcbilltype1,entryentity1.businesstype_in1 businesstype_in1",
            new QFilter[] {new QFilter("billno", "=", "CK1")});
        Map<String, DynamicProperty> props = new HashMap<>();
        props.put("srcbilltype1", rows.getDynamicObjectType().getProperty("srcbilltype1"));
        props.put("businesstype_in1", rows.getDynamicObjectType().getProperty("businesstype_in1"));
        // The rows come from the query on CK1; the plugin rewrites businesstype_in1 in place, so
        // the asserts read the same objects.
        new ScpCheckToScpInvoiceBusiTypeGByPlugin().afterGetSourceData(new AfterGetSourceDataEventArgs(new ArrayList<>(rows), props));
        // Type 11 becomes 12 through the '11:12' pair, and the deduction row, typed 13, also ends
        // as 12.
        assertEquals(12L, rows.get(0).getLong("businesstype_in1"));
        assertEquals(12L, rows.get(1).getLong("businesstype_in1"));

        DynamicObject invoice = bill("scp_invoice", "checkbillno", "CK1", "invoiceid", "K1", "taxtype", "1");
        // Goods row: 2 at 10 net and 11.3 with tax. The next row is a deduction row: 1 at -5 both
        // net and with tax.
        row(invoice, "entryentity1", "qty1", dec("2"), "price1", dec("10"), "taxprice1", dec("11.3"), "srcbilltype1", "im_purinbill");
        row(invoice, "entryentity1", "qty1", dec("1"), "price1", dec("-5"), "taxprice1", dec("-5"), "srcbilltype1", "pur_deductbill");
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.add("scp_invoice", invoice);
        // afterConvert fills the invoice code and remark from the check's entryentity2 row K1,
        // then totals the rows.
        plugin.afterConvert(new AfterConvertEventArgs(set));
        assertEquals("C9", invoice.getString("invoicecode"));
        assertEquals("R", invoice.getString("remark"));
        // Sums: qty 2 + 1 = 3; tax amount 2 × 11.3 − 5 = 17.6; net 2 × 10 − 5 = 15; tax 17.6 − 15
        // = 2.6; the deduction row alone gives −5.
        assertDec("3", invoice.getBigDecimal("sumqty"));
        assertDec("17.6", invoice.getBigDecimal("sumtaxamount"));
        assertDec("2.6", invoice.getBigDecimal("sumtax"));
        assertDec("15", invoice.getBigDecimal("sumamount"));
        assertDec("-5", invoice.getBigDecimal("deductamount"));
        // Row 0's local amount is 2 × 10 = 20.
        assertDec("20", first(invoice, "entryentity1").getBigDecimal("localamount1"));
    }

    /**
     * On a gift row (ispresent1 true) the write-back plugin sets the check row's entrystatus1 to B
     * under audit and back to A under unaudit.
     */
    @Test
    public void writeBackSetsGiftRowStatus() {
        DynamicObject target = row(bill("scp_invoice"), "entryentity1", "ispresent1", true);
        DynamicObject source = row(bill("scp_check"), "entryentity1");
        ScpInvoiceWriteBackPlugin plugin = new ScpInvoiceWriteBackPlugin();
        plugin.setOpType("audit");
        // Called once with empty args before the row events; the two afterCloseRow calls then
        // reuse the same plugin, and only the op type changes.
        plugin.preparePropertys(new kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs());
        plugin.afterCloseRow(new AfterCloseRowEventArgs(target, source));
        assertEquals("B", source.getString("entrystatus1"));
        plugin.setOpType("unaudit");
        plugin.afterCloseRow(new AfterCloseRowEventArgs(target, source));
        assertEquals("A", source.getString("entrystatus1"));
    }
}
