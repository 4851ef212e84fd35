/*
 * Blocks cancelling a delivery bill once its logistics status shows it was received, stocked in or
 * rejected. When the CQ SCM configuration exists and the auto-receive parameter is on, it also
 * blocks bills whose rows point to automatically created purchase receipt bills that have left
 * status "A". The message for such a bill names those receipts.
 */
package kd.scm.scp.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ParamUtil;

public class ScpBillUnauditValidator extends AbstractValidator {

    /**
     * Read once, when the validator instance is created.
     */
    private final Boolean isAutoReceive = ParamUtil.getBooleanParam("eae607fb000143ac","isautoreceive");

    @Override
    public void validate() {
        Set<String> autoRecBillnoSet = new HashSet<>(1024);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            String logstatus = bill.getString("logstatus");
            
            // The status checks add their messages independently of the receipt check, so a bill
            // rejected here still has its rows scanned below.
            if ("D".equals(logstatus) || "E".equals(logstatus)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据已收货，不允许撤销。", "ScpBillUnauditValidator_1", "scm-scp-opplugin", new Object[]{}));
            }
            
            if ("F".equals(logstatus) || "G".equals(logstatus)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据已入库，不允许撤销。", "ScpBillUnauditValidator_2", "scm-scp-opplugin", new Object[]{}));
            }
            
            if ("H".equals(logstatus)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据已拒收，不允许撤销。", "ScpBillUnauditValidator_0", "scm-scp-opplugin", new Object[]{}));
            }
            
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                // Receipt numbers are pooled across all bills so the second pass needs a single
                // query.
                if (!StringUtils.isEmpty(row.getString("autorecbillno"))) {
                    autoRecBillnoSet.add(row.getString("autorecbillno"));
                }
            }
        }
        if(ApiConfigUtil.hasCQScmConfig() && isAutoReceive){
            QFilter qFilter = new QFilter("billno", "in", autoRecBillnoSet);
            DynamicObjectCollection receives = QueryServiceHelper.query("im_purreceivebill", "billstatus,billno", qFilter.toArray());
            Set<String> deleteRECBillSet = new HashSet<>(1024);
            for (DynamicObject recbill : receives) {
                // Only receipts in a status other than "A" block cancellation; receipts still in
                // "A" are ignored.
                if (!"A".equals(recbill.getString("billstatus"))) {
                    deleteRECBillSet.add(recbill.getString("billno"));
                }
            }
            // Nothing to report, so the second pass over the bills is skipped.
            if (deleteRECBillSet.size() == 0) {
                return;
            }
            // 存在状态不为A的对应收货单时，提示无法撤销发货
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                String billno = bill.getString("billno");
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                StringBuilder strBuffer = new StringBuilder();
                Set<String> recBillnoSet = new HashSet<>(1024);
                for (DynamicObject row : rows) {
                    // A set, so a receipt referenced by several rows is listed once.
                    if(deleteRECBillSet.contains(row.getString("autorecbillno"))){
                        recBillnoSet.add(row.getString("autorecbillno"));
                    }
                }
                if (recBillnoSet.size() > 0) {
                    for (String recbillno : recBillnoSet) {
                        strBuffer.append(recbillno).append(',');
                    }
                    if (strBuffer.length() > 0) {
                        String msg = strBuffer.toString();
                        // Drops the trailing comma; example: receipts R1 and R2 build "R1,R2," and
                        // end as "R1,R2".
                        msg = msg.substring(0, msg.length() - 1);
                        // The message takes the delivery bill number and the comma-joined receipt
                        // numbers as its two placeholders.
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("发货单正在处理中，无法撤销发货。如需修改，请联系采购员删除对应收货单。发货单号“{0}”对应收货单“{1}”收货单号。", "ScpBillUnauditValidator_3", "scm-scp-opplugin", new Object[] {billno,msg}));
                    }
                }
            }
        }
    }
}
