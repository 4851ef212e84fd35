/*
 * Rewrites the inbound business type on source rows before they are converted.
 * afterBuildQueryParemeter adds entryentity1.businesstype_in1 to the source query so the value is
 * loaded. afterGetSourceData then makes two passes over the rows. The first maps each row whose
 * source bill type is not a deduct bill through the split business-type table. The second gives
 * every deduct-bill row the business type of the last non-deduct row handled in the first pass.
 */
package kd.scm.scp.opplugin.botp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.mal.MalNewOrderUtils;

/*
 * 门店对账单下推快递结算单修改业务类型转换规则
 */
public class ScpCheckToScpInvoiceBusiTypeGByPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        Map<Long, Long> splitBusinessTypes = PurCheckMappingUtils.getSplitBusinessTypes();
        List<DynamicObject> sourceRows = e.getSourceRows();
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        // If the business-type property is absent from the field map, both passes skip every row
        // and nothing is rewritten.
        DynamicProperty businesstype_in = fldProperties.get("businesstype_in1");
        DynamicProperty srcbilltypeDy = fldProperties.get("srcbilltype1");
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        // This holds the business type of the last non-deduct row after mapping, and stays 0L when
        // there is no such row. For example, a non-deduct row with 10 mapped to 20 and one deduct
        // row means the deduct row gets 20.
        Object deductBillBusinesstypeInId = 0L ;
        for (DynamicObject source : sourceRows) {
            String srcbilltype = source.getString(srcbilltypeDy.getName());
            if (businesstype_in != null && !deductBill.contains(srcbilltype)) {
                setBusinessType(source, businesstype_in, splitBusinessTypes);
                deductBillBusinesstypeInId = source.get(businesstype_in);
            }
        }
        // This pass must follow the first, because the value it copies is only final once every
        // non-deduct row has been mapped.
        for (DynamicObject source : sourceRows) {
            String srcbilltype = source.getString(srcbilltypeDy.getName());
            if (businesstype_in != null && deductBill.contains(srcbilltype)) {
                source.set(businesstype_in.getName(), deductBillBusinesstypeInId);
            }
        }
        super.afterGetSourceData(e);
    }
    /*扣款单的业务类型随它来源的明细表*/

    private void setBusinessType(DynamicObject source, DynamicProperty dynamicProperty,
                                     Map<Long, Long> splitBusinessTypes) {
        // The current id is the lookup key. An id missing from the split table leaves the row
        // unchanged.
        Long businesstypeInId = source.getLong(dynamicProperty.getName());
        Long bizType = splitBusinessTypes.get(businesstypeInId);
        if (bizType != null) {
            source.set(dynamicProperty.getName(), bizType);
        }
    }
    @Deprecated
    public void changeBusinessType(DynamicObject source, DynamicProperty dynamicProperty,
                                   Map<String, Object> baseBusinessTypes) {
        Long businesstypeInId = source.getLong(dynamicProperty.getName());
        //如果是货物采购业务类型 则替换为货物采购-门店日结单
        if (MalNewOrderUtils.checkIsGoodsBizTypeId(businesstypeInId)) {
            source.set(dynamicProperty.getName(), baseBusinessTypes.get("140"));
        } else {
            //否则替换为费用采购-门店日结单
            source.set(dynamicProperty.getName(), baseBusinessTypes.get("110"));
        }
    }
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Without this source field the rows would not carry the business type that
        // afterGetSourceData reads and rewrites.
        e.addSrcField("entryentity1.businesstype_in1");
    }

}
