/*
 * Warns when the quantity still open for invoicing on an entry row no longer matches what its
 * source entry now allows. Source entry ids are grouped by source bill type, and the available
 * match quantities are fetched in one call. Each row whose unmatchqty1 differs then gets a message
 * naming its sequence and its old and new values. It runs only for the listed operation keys or
 * types.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;

public final class ScpCheckMatchQtyValidator extends AbstractValidator {

    @Override
    public void validate() {
        
        String operateType = this.getOperateType();
        String operateKey = this.getOperateKey();
        Collection<String> operateKeys = new HashSet<>(16);
        operateKeys.add("agreecheck");
        operateKeys.add("confirm");
        operateKeys.add("submit");
        Collection<String> operateTypes = new HashSet<>(16);
        operateTypes.add("submit");
        operateTypes.add("statusconvert");
        operateTypes.add("audit");
        
        // Runs when either the key or the type is listed; example: an operation with key "save"
        // and type "audit" is still checked.
        if(!operateKeys.contains(operateKey) && !operateTypes.contains(operateType)) {
            return;
        }

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 将上游单据按类型缓存，并将分录id的集合对应存放入map中
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);
        
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            String srcBillType = row.getString("srcbilltype1");  
            DynamicObject businesstype = row.getDynamicObject("businesstype_in1");
            
            // Purchase inbound sources whose business type passes checkIsPmOmBussinessType are
            // grouped under im_mdc_omcmplinbill instead of their own bill type.
            if(CheckUtils.isPurInstock(srcBillType) && BussinessTypeUtils.checkIsPmOmBussinessType(businesstype)) { 
                srcBillType = "im_mdc_omcmplinbill";
            }
            
            Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
            if (stepSrcEntryIds == null) {
                stepSrcEntryIds = new HashSet<>(1024);
            }
            
            String srcEntryId = row.getString("srcentryid1");
            // Only rows with a source entry id are grouped, and the map entry is stored only then,
            // so bill types with no ids never reach the helper.
            if(!srcEntryId.isEmpty()) {
                stepSrcEntryIds.add(Long.parseLong(srcEntryId));
                checkData.put(srcBillType, stepSrcEntryIds);
            }
        }
        
        // 按源单分录获取当前可开票匹配数量
        Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
        
        // Results are keyed by the source entry id as a string, matching how srcentryid1 is read
        // below.
        matchAvailableBasicQty.putAll(ScpAvailableStockBasicQtyHelper.assembleAvailableMatchQty(checkData));
        
        BigDecimal availableQty = null;
        
        // 待开票数量与当前可开票数量不一致时提示
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            BigDecimal unMatchQty = row.getBigDecimal("unmatchqty1");//待开票数量
            String srcEntryId = row.getString("srcentryid1");
            String seq = row.getString("seq");
            // A missing result falls back to the row's own value, so it raises no message.
            // Example: unmatchqty1 10 and available 8 on row 3 report a change from 10 to 8; 10
            // against 10.00 is equal under compareTo and passes.
            availableQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unMatchQty);
            if (availableQty.compareTo(unMatchQty) != 0) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("第{0}行：可开票数量已从{1}变成{2}。", "ScpCheckMatchQtyValidator_0", "scm-scp-opplugin",new Object[] {seq,unMatchQty.toPlainString(),availableQty.toPlainString()}));
            }
        }
    }
    
    @Override
    public String getEntityKey() {
        // Validation runs on entryentity1 entries, which is why row fields such as seq and
        // srcentryid1 are read from each data entity.
        return "entryentity1";
    }
    
    @Override
    public Set<String> preparePropertys() {
        // Adds the fields read in validate so they are loaded with the entities.
        Set<String> propertys = super.preparePropertys();
 
        propertys.add(getEntityKey() + ".seq");
        propertys.add("linetype1");
        propertys.add("jointdatachannelid1");
        propertys.add("srcbilltype1");
        propertys.add("srcentryid1");
        propertys.add("unmatchqty1");
        propertys.add("businesstype_in1");
        return propertys;
    }
}
