/*
 * Converts reconciliation ("scp_check") rows into express settlement ("scp_invoice") bills.
 * beforeBuildRowCondition limits which entryentity1 rows may be pushed: those not fully invoiced,
 * or those whose line type has control criterion "1". When the channel config or the write-off
 * parameter is on, the unmatched quantity is also checked. After conversion, each invoice is
 * matched by checkbillno to its loaded reconciliation bill. Invoice header data is then copied, or
 * defaults are filled, and the entry is recalculated. The header totals are summed from the entry
 * rows, and the deduction is computed last.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;

public class ScpCheckToScpInvoicePlugin extends AbstractConvertPlugIn {

    /**
     * Entry field names on the invoice carry the suffix "1", for example "tax" plus the suffix
     * gives "tax1".
     */
    private static final String PURENTRYKEY = "entryentity1";
    private static final String PURENTRYKEY_SUFFIX = "1";
    private static final String SUMTAX = "sumtax";
    private static final String SUMAMOUNT = "sumamount";
    private static final String SUM_TAXAMOUNT = "sumtaxamount";
    private static final String ENTRY_TAX = "tax";
    private static final String ENTRY_AMOUNT = "amount";
    private static final String ENTRY_QTY = "qty";
    private static final String SUMQTY = "sumqty";
    /**
     * Unlike the other entry keys, this one is read without the suffix.
     */
    private static final String ENTRY_ACTCHECKTAXAMOUNT = "actchecktaxamount";
    private static final Log log = LogFactory.getLog(ScpCheckToScpInvoicePlugin.class);

    /**
     * 构建勾稽源头单据行RowId的过滤条件
     * @param e
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e){
        super.beforeBuildRowCondition(e);
        List<QFilter> qFilters = e.getCustQFilters();
        //控制：没有开票的才能能下推
        QFilter qtyQFilter = QFilter.of( "(ABS(entryentity1.inqty1) > ABS(entryentity1.suminvqty1))  or (entryentity1.linetype1.controlcriterion='1')");
        e.setCustFilterDesc(ResManager.loadKDString("所选的分录已全部开票。", "ScpCheckToScpInvoicePlugin_0", "scm-scp-opplugin"));
        e.setCustFilterExpression("  (ABS(entryentity1.inqty1) > entryentity1.suminvqty1)  or (entryentity1.linetype1.controlcriterion='1')");

        // The parameter is read from cache.
        boolean enableWriteOffFlag = ParamConfigUtil.getCacheBooleanParamConfig("writeoffkey");

        //如果启用了渠道云配置 或 差异启用的状态 ， 则核销的待开票特殊处理
        if(ApiConfigUtil.hasCQScmConfig() || enableWriteOffFlag){
            QFilter writeOffQFilter = QFilter.of( "(entryentity1.unmatchqty1 !=0 and ABS(entryentity1.unmatchqty1) > ABS(entryentity1.suminvqty1))  or (entryentity1.linetype1.controlcriterion='1')");
            e.setCustFilterDesc(ResManager.loadKDString("您所选的分录已全部开票或未核销数量不等于0。", "ScpCheckToScpInvoicePlugin_2", "scm-scp-opplugin"));
            e.setCustFilterExpression(" ((entryentity1.unmatchqty1 !=0) and (ABS(entryentity1.unmatchqty1) > entryentity1.suminvqty1)) or (entryentity1.linetype1.controlcriterion='1')");
            qFilters.add(writeOffQFilter);
        }
        qFilters.add(qtyQFilter);
        log.info("qFilters.add( qtyQFilter )"+ qFilters.toArray());

    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These source fields are added to the query so the converted rows carry the source bill
        // type, source entry, unmatched and inbound quantities, and business type.
        e.addSrcField("entryentity1.srcbilltype1");
        e.addSrcField("entryentity1.srcentryid1");
        e.addSrcField("entryentity1.unmatchqty1");
        e.addSrcField("entryentity1.inqty1");
        e.addSrcField("entryentity1.businesstype_in1");
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_invoice");
        // The bill numbers are collected first so all matching reconciliation bills are loaded in
        // one query rather than one per invoice.
        List<String> checkBillNoList = new ArrayList<>(entitys.length);
        for(ExtendedDataEntity entity:entitys){
            DynamicObject obj = entity.getDataEntity();
            checkBillNoList.add(obj.getString("checkbillno"));
        }
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        DynamicObject[] checkObjs = getCheckBillByBillNo(checkBillNoList);
        for(ExtendedDataEntity entity:entitys){
            DynamicObject invoiceObj = entity.getDataEntity();
            String checkBillNo = invoiceObj.getString("checkbillno");
            String invoiceKey = invoiceObj.getString("invoiceid");
            // Every loaded reconciliation bill with the same bill number is applied. An invoice
            // with a null checkbillno gets no header data copied.
            for(DynamicObject checkObj:checkObjs){
                String billNo = checkObj.getString("billno");
                if(null!=checkBillNo && checkBillNo.equals(billNo)){
                    setInvoiceData(invoiceObj,checkObj,invoiceKey);
                }
            }
            // The calculation mode for the whole entry is set by the first row's line type alone.
            // Control criterion "1" recalculates from the actual check tax amount when the tax
            // type includes tax, or from the amount otherwise. Any other line type recalculates
            // from the quantity.
            ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
            DynamicObjectCollection cols = invoiceObj.getDynamicObjectCollection("entryentity1");
            if(!CollectionUtils.isEmpty(cols)){
                //含税:true|不含税
                boolean containTax = isContainTax(invoiceObj);
                DynamicObject lineTypeDy = cols.get(0).getDynamicObject("linetype1");
                if(null!=lineTypeDy && Objects.equals("1", lineTypeDy.getString("controlcriterion"))){
                    if(containTax){
                        iCalDynamic.calByEntryActCheckTaxAmountChange(invoiceObj,"entryentity1","1");
                    }else {
                        iCalDynamic.calByEntryActCheckAmountChange(invoiceObj,"entryentity1","1");
                    }
                }else {
                    iCalDynamic.calByEntryActQtyChange(invoiceObj,"entryentity1","1");
                }
                // The header is summed after recalculation so the totals reflect the recalculated
                // row values.
                setHeadData(invoiceObj,cols);
            }
            // The deduction is computed for every invoice, including ones with an empty entry.
            PurInvoiceDeductionCalHelper.calDeduction(invoiceObj, deductBills);
        }
    }

    /**
     * True only for the two tax-included tax types. Any other tax type, or none, is treated as
     * excluding tax.
     */
    protected boolean isContainTax(DynamicObject billDynamicObject) {
        String taxType = billDynamicObject.getString("taxtype");
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    /**
     * Header sums come from the rows after each row's local-currency values are set from the
     * original currency. sumamount is derived as total actual check tax amount minus total tax.
     * For example, rows of 113 and 226 with tax of 13 and 26 give sumtaxamount 339, sumtax 39 and
     * sumamount 300.
     */
    private void setHeadData(DynamicObject obj,DynamicObjectCollection cols){
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumqty = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : cols) {
            // 原币为本币赋值
            ExchrateUtil.setLocalPrice(dynamicObject, "1", PURENTRYKEY_SUFFIX, true);

            sumTax = sumTax.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_TAX + PURENTRYKEY_SUFFIX)));
            sumAmount = sumAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_AMOUNT + PURENTRYKEY_SUFFIX)));
            sumTaxAmount = sumTaxAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKTAXAMOUNT)));
            sumqty = sumqty.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_QTY + PURENTRYKEY_SUFFIX)));
        }
        obj.set(SUMQTY,sumqty);
        obj.set(SUMTAX , sumTax);
        obj.set(SUM_TAXAMOUNT , sumTaxAmount);
        obj.set(SUMAMOUNT , sumTaxAmount.subtract(sumTax));
    }

    /**
     * The filter has the form billno in (list). The select covers the header fields plus the
     * entryentity2 rows, which setInvoiceData reads.
     */
    private DynamicObject[] getCheckBillByBillNo(List<String> billNoList){
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in",billNoList);
        params.put("billno",idMap);
        String selectfields = DynamicObjectUtil.getSelectfields("scp_check", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,"scp_check","entryentity2",false);
        return ORMUtil.load("scp_check", selectfields, params);
    }

    /**
     * The entryentity2 row whose invoiceid2 equals the invoice's invoiceid supplies the code,
     * number, date and remark, and the method returns at the first match. Only when no row matches
     * are defaults written to the invoice's "entryentity" rows.
     */
    private void setInvoiceData(DynamicObject invoiceObj,DynamicObject checkObj,String invoiceKey){
        DynamicObjectCollection invoiceCols = checkObj.getDynamicObjectCollection("entryentity2");
        for(DynamicObject invoiceCol : invoiceCols){
            String currInvoiceKey = invoiceCol.getString("invoiceid2");
            if(invoiceKey.equals(currInvoiceKey)){
                invoiceObj.set("invoicecode", invoiceCol.getString("invoicecode"));
                invoiceObj.set("invoiceno", invoiceCol.getString("invoiceno"));
                invoiceObj.set("invoicedate", invoiceCol.get("invoicedate"));
                invoiceObj.set("remark", invoiceCol.get("note2"));
                return;
            }
        }
        DynamicObjectCollection invoiceEntryentityCols = invoiceObj.getDynamicObjectCollection("entryentity");
        for(DynamicObject invoiceCol : invoiceEntryentityCols){
            setInvoiceDefaultValue(invoiceCol,invoiceObj);
        }
    }
    /*设置快递结算单分录表的默认值*/
    private void setInvoiceDefaultValue(DynamicObject invoiceCol ,DynamicObject invoiceObj){
        // Each default is written only when its header source is present. The receiving company
        // comes from the org's ffirmname, the currency is copied, and the invoicing company comes
        // from the business partner's name.
        DynamicObject org = invoiceObj.getDynamicObject("org");
        if(org != null){
            String ffirmname = org.getString("ffirmname");
            invoiceCol.set("reccompany",ffirmname);
        }
        DynamicObject curr = invoiceObj.getDynamicObject("curr");
        if(curr != null){
            invoiceCol.set("invcurr",curr);
        }
        DynamicObject bizpartner = invoiceObj.getDynamicObject("bizpartner");
        if(bizpartner != null){
            String bizpartnerName = bizpartner.getString("name");
            invoiceCol.set("invcompany",bizpartnerName);
        }
    }

}
