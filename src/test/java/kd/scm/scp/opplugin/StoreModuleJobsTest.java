/*
 * Covers the store-module bills: submit, audit and unaudit of scp_modulereceipt, revoke of
 * scp_moduleconsume, audit of scp_replenishreq, the conversion plug-ins that fill consumption,
 * receipt and return bills, and the BaseValidator required-field check. Operation tests go through
 * Fixture.op and then reload bills to see what was saved. Conversion tests call the plug-in hooks
 * directly on a hand-built target or on fresh event arguments, with no source query. setUp saves
 * material M1 with lot management on for org 100, which receipt() and the replenishment request
 * reuse.
 */
package kd.scm.scp.opplugin;

import static kd.scm.scp.opplugin.Fixture.bill;
import static kd.scm.scp.opplugin.Fixture.load;
import static kd.scm.scp.opplugin.Fixture.op;
import static kd.scm.scp.opplugin.Fixture.row;
import static kd.scm.scp.opplugin.Fixture.save;
import static kd.scm.scp.opplugin.Fixture.sourceRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.scp.opplugin.botp.ScpModuleConsumeConvertPlugin;
import kd.scm.scp.opplugin.botp.ScpModuleReceiptConvertPlugin;
import kd.scm.scp.opplugin.botp.ScpModuleReceiptReturnConvertPlugin;
import kd.scm.scp.opplugin.botp.ScpOrder2ModuleConsumeConvertPlugin;
import kd.scm.scp.opplugin.validator.BaseValidator;

public class StoreModuleJobsTest {

    /**
     * Material M1, saved in setUp and shared by every test that needs a material.
     */
    private DynamicObject material;

    @Before
    public void setUp() {
        Fixture.reset();
        material = save(bill("bd_material", "number", "M1"));
        // Inventory settings of M1 for org 100 only, with lot management on; a receipt of another
        // org finds none unless a test saves one.
        save(bill("bd_materialinventoryinfo", "materialid", material.getPkValue(), "createorg", 100L, "enablelot", true));
    }

    /** A stock-adjustment purchase receipt of the supplier, one row of M1 with the given lot. */
    private DynamicObject receipt(Object warehouse, String suplot) {
        // A new supplier on each call, carrying the warehouse that submit copies onto receipt
        // rows; null gives a supplier without one.
        DynamicObject supplier = save(bill("bd_supplier", "number", "S1", "outsourcewarehouse", warehouse));
        // srctype 1 and receipttype 0 make the stock-adjustment purchase receipt the lot check
        // applies to; org 100 matches the inventory settings saved in setUp.
        DynamicObject receipt = bill("scp_modulereceipt", "billno", "R1", "srctype", "1", "receipttype", "0",
            "org", 100L, "supplier", supplier.getPkValue());
        row(receipt, "materialentry", "material", material.getPkValue(), "suplot", suplot);
        return save(receipt);
    }

    @Test
    public void submitReceiptTakesSupplierWarehouse() {
        DynamicObject warehouse = save(bill("bd_warehouse", "number", "WH1"));
        DynamicObject receipt = receipt(warehouse.getPkValue(), "L1");
        // Submit moves billstatus to B and fills the row's recwarehouse_id from the supplier's
        // outsourcewarehouse.
        assertTrue(op("submit", "scp_modulereceipt", null, receipt).isSuccess());
        DynamicObject saved = load("scp_modulereceipt", receipt.getPkValue());
        assertEquals("B", saved.getString("billstatus"));
        assertEquals(warehouse.getPkValue(), saved.getDynamicObjectCollection("materialentry").get(0).get("recwarehouse_id"));
    }

    @Test
    public void submitRefusesLotManagedRowWithoutSupplierLot() {
        Object warehouse = save(bill("bd_warehouse", "number", "WH1")).getPkValue();
        DynamicObject receipt = receipt(warehouse, "");
        OperationResult result = op("submit", "scp_modulereceipt", null, receipt);
        assertFalse(result.isSuccess());
        // The message names the row by its 1-based number, here row 1 for the only row.
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("第1行：物料启用批号管理，供应商批号必输。"));
        // billstatus stays empty, so the refused submit saved nothing.
        assertEquals("", load("scp_modulereceipt", receipt.getPkValue()).getString("billstatus"));

        // Only stock-adjustment purchase receipts need the lot, each by its own org's setting.
        DynamicObject other = save(Fixture.set(receipt(warehouse, ""), "receipttype", "1"));
        // The same receipt in org 200, whose settings saved next have lot management off; other
        // differs from receipt only by receipttype 1.
        DynamicObject otherOrg = save(Fixture.set(receipt(warehouse, ""), "org", 200L));
        save(bill("bd_materialinventoryinfo", "materialid", material.getPkValue(), "createorg", 200L, "enablelot", false));
        // One batch of three empty-lot receipts, where only the first, the org 100
        // stock-adjustment one, gets an error.
        result = op("submit", "scp_modulereceipt", null, receipt, other, otherOrg);
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(receipt.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
    }

    @Test
    public void submitCancelsReceiptLeftWithoutWarehouse() {
        // A supplier with no warehouse, so submit has nothing to copy into recwarehouse_id.
        DynamicObject receipt = receipt(null, "L1");
        OperationResult result = op("submit", "scp_modulereceipt", null, receipt);
        assertFalse(result.isSuccess());
        // The message starts with the warehouse-required text and billstatus stays empty, so
        // nothing from the failed submit is kept.
        assertTrue(result.getMessage().startsWith("收货仓库必输"));
        assertEquals("", load("scp_modulereceipt", receipt.getPkValue()).getString("billstatus"));
    }

    @Test
    public void auditAndUnauditReceiptWriteQuantitiesBack() {
        DynamicObject list = bill("scp_modulelist", "billno", "ML1");
        row(list, "materialentry", "qty", new BigDecimal("10"));
        DynamicObject listRow = save(list).getDynamicObjectCollection("materialentry").get(0);
        // The billno ends in the suffix (已打回) that unaudit strips; the earlier (2) belongs to the
        // number and stays.
        DynamicObject receipt = bill("scp_modulereceipt", "billno", "RT(2)-打样-8(已打回)", "receipttype", "0", "cfmstatus", "A");
        // mainbillentryid ties the receipt row to the module-list row; receiptqty 4 and
        // receiptbasicqty 8 are the amounts written back.
        row(receipt, "materialentry", "mainbillentryid", listRow.getPkValue(), "receiptqty", new BigDecimal("4"),
            "receiptbasicqty", new BigDecimal("8"), "diffqty", BigDecimal.ZERO);
        save(receipt);

        // Audit sets cfmstatus E and brings the list row's reldeliverqty to 4 and
        // reldeliverbaseqty to 8, starting from nothing.
        assertTrue(op("audit", "scp_modulereceipt", null, receipt).isSuccess());
        assertEquals("E", load("scp_modulereceipt", receipt.getPkValue()).getString("cfmstatus"));
        DynamicObject listRowNow = load("scp_modulelist", list.getPkValue()).getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, new BigDecimal("4").compareTo(listRowNow.getBigDecimal("reldeliverqty")));
        assertEquals(0, new BigDecimal("8").compareTo(listRowNow.getBigDecimal("reldeliverbaseqty")));

        // Unaudit reverses it: cfmstatus back to A, the suffix removed, and reldeliverqty 4 - 4 =
        // 0.
        assertTrue(op("unaudit", "scp_modulereceipt", null, receipt).isSuccess());
        DynamicObject unaudited = load("scp_modulereceipt", receipt.getPkValue());
        assertEquals("A", unaudited.getString("cfmstatus"));
        assertEquals("RT(2)-打样-8", unaudited.getString("billno"));
        listRowNow = load("scp_modulelist", list.getPkValue()).getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(listRowNow.getBigDecimal("reldeliverqty")));
    }

    private DynamicObject consume(String billno, String consumetype, String bizEntryId) {
        // Saved already audited (billstatus C), the state revoke starts from.
        DynamicObject consume = bill("scp_moduleconsume", "billno", billno, "consumetype", consumetype, "billstatus", "C");
        // One material row with one sub-row; subsrcbillentryid is the key the revoke check
        // compares across bills.
        row(row(consume, "materialentry"), "subentryentity", "subsrcbillentryid", bizEntryId);
        return save(consume);
    }

    @Test
    public void revokeConsumptionRefusedWhileOverConsumptionSharesRows() {
        // blocked (type 0) and over (type 1) share sub-row key 9, while free uses 8 and shares
        // nothing.
        DynamicObject blocked = consume("C0", "0", "9");
        DynamicObject over = consume("C1", "1", "9");
        DynamicObject free = consume("C2", "0", "8");
        // over is left out of this batch, so it still stands and blocks the revoke of blocked.
        OperationResult result = op("revoke", "scp_moduleconsume", null, blocked, free);
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(blocked.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        // The message lists the over-consumption bill numbers, each followed by a comma.
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("需要先撤销超耗的单据:C1,"));
        assertEquals("C", load("scp_moduleconsume", blocked.getPkValue()).getString("billstatus"));
        // A revoked bill is gone from the store, so free loads as null, while blocked stays with
        // billstatus C.
        assertNull(load("scp_moduleconsume", free.getPkValue()));

        // once the over-consumption bill is revoked, the consumption can be
        assertTrue(op("revoke", "scp_moduleconsume", null, over).isSuccess());
        // With C1 gone no over-consumption bill shares key 9, so blocked passes and is deleted.
        assertTrue(op("revoke", "scp_moduleconsume", null, blocked).isSuccess());
        assertNull(load("scp_moduleconsume", blocked.getPkValue()));
    }

    private static DynamicObject convert(AbstractConvertPlugIn plugin, DynamicObject target) {
        // Gives the plug-in the scp_moduleconsume target type and a one-bill entity set, the
        // inputs its afterConvert hook receives.
        plugin.setTgtMainType(EntityMetadataCache.getDataEntityType("scp_moduleconsume"));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.add("scp_moduleconsume", target);
        plugin.afterConvert(new AfterConvertEventArgs(set));
        // The converted bill is read back as the first scp_moduleconsume entry of the set after
        // the hook ran.
        ExtendedDataEntity[] converted = set.FindByEntityKey("scp_moduleconsume");
        return converted[0].getDataEntity();
    }

    @Test
    public void pushModuleListToConsumptionMarksOverConsumption() {
        DynamicObject list = save(bill("scp_modulelist", "billno", "ML1"));
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("scp_moduleconsume");
        target.set("consumetype", "0");
        // srcbillid points at the saved module list ML1, and the plug-in fills srcbillno from it.
        DynamicObject targetRow = row(target, "materialentry", "srcbillid", list.getPkValue());
        // overissuecontrl B with subsumconqty 5 and extraratioqty 5 is the sub-row that, per the
        // assertion, makes the plug-in switch consumetype from 0 to 1.
        row(targetRow, "subentryentity", "overissuecontrl", "B", "subsumconqty", new BigDecimal("5"),
            "extraratioqty", new BigDecimal("5"));
        DynamicObject consume = convert(new ScpModuleConsumeConvertPlugin(), target);
        assertEquals("1", consume.getString("consumetype"));
        assertEquals("ML1", consume.getDynamicObjectCollection("materialentry").get(0).getString("srcbillno"));
    }

    @Test
    public void pushOrderToConsumptionTakesOptionValuesPerSubRow() {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("scp_moduleconsume");
        row(row(target, "materialentry"), "subentryentity", "subsrcbillentryid", "7");
        ScpOrder2ModuleConsumeConvertPlugin plugin = new ScpOrder2ModuleConsumeConvertPlugin();
        OperateOption option = OperateOption.create();
        // Option variables are keyed by name, underscore and the sub-row's subsrcbillentryid, here
        // _7, so each sub-row picks up its own values.
        option.setVariableValue("curconsumesubqty_7", "3");
        option.setVariableValue("subsrcbillno_7", "SO1");
        plugin.setOption(option);
        DynamicObject sub = convert(plugin, target).getDynamicObjectCollection("materialentry").get(0)
            .getDynamicObjectCollection("subentryentity").get(0);
        // 3 and SO1 land on the sub-row whose subsrcbillentryid is 7; the base quantity is
        // asserted zero.
        assertEquals(0, new BigDecimal("3").compareTo(sub.getBigDecimal("subcurrconqty")));
        assertEquals("SO1", sub.getString("subsaloutbillno"));
        assertEquals(0, BigDecimal.ZERO.compareTo(sub.getBigDecimal("subcurrconbaseqty")));
    }

    @Test
    public void pushToReceiptAndReturnSetRowConditions() {
        // Two module-list rows: one fully delivered (6 of 6) and one open (2 of 6).
        DynamicObject list = bill("scp_modulelist");
        row(list, "materialentry", "qty", new BigDecimal("6"), "reldeliverqty", new BigDecimal("6"));
        DynamicObject openListRow = row(list, "materialentry", "qty", new BigDecimal("6"), "reldeliverqty", new BigDecimal("2"));
        save(list);
        // Two receipt rows: one fully returned (3 of 3) and one with no return recorded.
        DynamicObject receipt = bill("scp_modulereceipt");
        row(receipt, "materialentry", "receiptqty", new BigDecimal("3"), "relreturnqty", new BigDecimal("3"));
        DynamicObject openReceiptRow = row(receipt, "materialentry", "receiptqty", new BigDecimal("3"));
        save(receipt);
        // Fresh args with an empty list; beforeBuildRowCondition fills the description, the
        // expression and the QFilters.
        BeforeBuildRowConditionEventArgs toReceipt = new BeforeBuildRowConditionEventArgs(new ArrayList<>());
        new ScpModuleReceiptConvertPlugin().beforeBuildRowCondition(toReceipt);
        assertEquals("单据已全部收货。", toReceipt.getCustFilterDesc());
        // The expression is matched as text, spacing included.
        assertTrue(toReceipt.getCustFilterExpression().contains("materialentry.qty >  materialentry.reldeliverqty"));
        // sourceRows runs the plug-in's QFilters against the saved list, and only the open row's
        // id comes back.
        assertEquals(Arrays.asList(openListRow.getPkValue()), sourceRows("scp_modulelist", "materialentry", toReceipt.getCustQFilters()));
        BeforeBuildRowConditionEventArgs toReturn = new BeforeBuildRowConditionEventArgs(new ArrayList<>());
        new ScpModuleReceiptReturnConvertPlugin().beforeBuildRowCondition(toReturn);
        assertEquals("单据已全部退货。", toReturn.getCustFilterDesc());
        assertTrue(toReturn.getCustFilterExpression().contains("materialentry.receiptqty >  materialentry.relreturnqty"));
        // Likewise only the receipt row with returns still open is found.
        assertEquals(Arrays.asList(openReceiptRow.getPkValue()), sourceRows("scp_modulereceipt", "materialentry", toReturn.getCustQFilters()));
    }

    @Test
    public void auditReplenishmentRequestCreatesOrder() {
        DynamicObject supplier = save(bill("bd_supplier", "number", "S1"));
        DynamicObject unit = save(bill("bd_measureunits", "number", "pcs"));
        // Kept so the order row's delidate can be compared with the exact same value.
        Date date = new Date();
        DynamicObject req = bill("scp_replenishreq", "billno", "RR1", "org", 100L, "supplier", supplier.getPkValue());
        // unit and baseunit are both the pcs unit, and qty and baseqty are both 5.
        row(req, "entryentity", "material", material.getPkValue(), "unit", unit.getPkValue(), "baseunit", unit.getPkValue(),
            "qty", new BigDecimal("5"), "baseqty", new BigDecimal("5"), "deliverdate", date);
        save(req);
        assertTrue(op("audit", "scp_replenishreq", null, req).isSuccess());
        DynamicObject reqNow = load("scp_replenishreq", req.getPkValue());
        assertEquals("C", reqNow.getString("billstatus"));
        // Audit sets billstatus C and writes the new order's number into the row's ordernum, which
        // is then used to find the order.
        String orderNo = reqNow.getDynamicObjectCollection("entryentity").get(0).getString("ordernum");
        // Exactly one scp_order carries that billno, with the request's supplier, org 100,
        // material, unit, qty 5 and delivery date.
        DynamicObject[] orders = BusinessDataServiceHelper.load("scp_order", "id", new QFilter[] {new QFilter("billno", "=", orderNo)});
        assertEquals(1, orders.length);
        assertEquals(supplier.getPkValue(), orders[0].get("supplier_id"));
        assertEquals(100L, orders[0].getLong("org_id"));
        DynamicObject orderRow = orders[0].getDynamicObjectCollection("materialentry").get(0);
        assertEquals(material.getPkValue(), orderRow.get("material_id"));
        assertEquals(unit.getPkValue(), orderRow.get("basicunit_id"));
        assertEquals(0, new BigDecimal("5").compareTo(orderRow.getBigDecimal("qty")));
        assertEquals(date, orderRow.getDate("delidate"));
    }

    /** A caller's required-field validator; its own check runs only when the fields are present. */
    private static class RequiredValidator extends BaseValidator {
        /**
         * propMap maps each required field to the label used in its message.
         */
        RequiredValidator() {
            propMap.put("billno", "单据编号");
            propMap.put("supplier", "供应商");
        }

        @Override
        protected void baseValidate(ExtendedDataEntity dataEntity) {
            // Appended to the shared error text, so a bill that passes the required-field check
            // reports custom.
            getErrorMsg().append("custom");
        }
    }

    @Test
    public void requiredFieldValidatorNamesEmptyFields() {
        DynamicObject supplier = save(bill("bd_supplier", "number", "S1"));
        DynamicObject empty = bill("scp_replenishreq", "billno", "RR1");
        DynamicObject full = bill("scp_replenishreq", "billno", "RR2", "supplier", supplier.getPkValue());
        RequiredValidator validator = new RequiredValidator();
        // Initialized by hand with two entities rather than through an operation: empty lacks
        // supplier, full has both fields.
        validator.initialize("audit", "audit", new ExtendedDataEntity[] {new ExtendedDataEntity(empty), new ExtendedDataEntity(full)});
        validator.validate();
        assertEquals(2, validator.getMessages().size());
        // Each message is an array whose element 1 is the text; the missing supplier is reported
        // by its label with a trailing \n\r.
        assertEquals("请输入供应商。\n\r", validator.getMessages().get(0)[1]);
        assertEquals("custom", validator.getMessages().get(1)[1]);
    }
}
