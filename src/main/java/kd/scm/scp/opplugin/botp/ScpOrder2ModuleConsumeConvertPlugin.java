/*
 * After conversion, fills each sub-entry of every material row on the target bills from the
 * operation's variables. The sub-entry's subsrcbillentryid is the key suffix. For id 88,
 * curconsumesubqty_88 goes to subcurrconqty and curconsumesubbaseqty_88 to subcurrconbaseqty.
 * subsrcbillno_88, subsrcbillid_88 and subsrcbillentryid_88 go to subsaloutbillno, subsaloutid and
 * subsaloutentryid. A missing or empty variable leaves that field as the conversion set it.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ScpOrder2ModuleConsumeConvertPlugin extends AbstractConvertPlugIn {
    private static Log log = LogFactory.getLog(ScpOrder2ModuleConsumeConvertPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Picks the converted bills of the rule's target main type.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        // The cast requires the conversion to run with an OperateOptionPrivate; any other option
        // type throws ClassCastException.
        OperateOptionPrivate option =(OperateOptionPrivate) getOption();
        Map<String, String> paramMap = option.getVariables();

        // Without variables, every bill keeps its converted values untouched.
        if(paramMap != null && paramMap.size() != 0){
            for(ExtendedDataEntity entity : entitys){
                DynamicObject bill = entity.getDataEntity();
                DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("materialentry");
                for(DynamicObject billentry : billentrys){
                    DynamicObjectCollection subbillentrys = billentry.getDynamicObjectCollection("subentryentity");

                    for(DynamicObject subbillentry : subbillentrys){
                        String subsrcbillentryid = subbillentry.getString("subsrcbillentryid");

                        //设置消耗数量
                        Object qtystr = paramMap.get("curconsumesubqty_" + subsrcbillentryid);
                        if(qtystr != null && !"".equals(qtystr)){
                            // The value must be a numeric string, as must the base quantity below;
                            // otherwise the BigDecimal constructor throws NumberFormatException,
                            // which nothing here catches.
                            BigDecimal qty = new BigDecimal(qtystr.toString());
                            subbillentry.set("subcurrconqty", qty);
                            // Only the consumed quantity is logged, together with its source entry
                            // id.
                            log.info("下推组件消耗单携带参数srcbillentryid={},qtystr={}", subsrcbillentryid,qtystr);
                        }

                        Object baseqtyStr = paramMap.get("curconsumesubbaseqty_" + subsrcbillentryid);
                        if(baseqtyStr != null && !"".equals(baseqtyStr)){
                            BigDecimal baseqty = new BigDecimal(baseqtyStr.toString());
                            subbillentry.set("subcurrconbaseqty", baseqty);
                        }

                        Object subsrcbillno = paramMap.get("subsrcbillno_" + subsrcbillentryid);
                        if(subsrcbillno != null && !"".equals(subsrcbillno)){
                            subbillentry.set("subsaloutbillno", subsrcbillno);
                        }

                        Object subsrcbillid = paramMap.get("subsrcbillid_" + subsrcbillentryid);
                        if(subsrcbillid != null && !"".equals(subsrcbillid)){
                            subbillentry.set("subsaloutid", subsrcbillid);
                        }

                        // This value is written to subsaloutentryid and may differ from the
                        // sub-entry's own subsrcbillentryid, which serves only as the key.
                        Object subsrcbillentryidObj = paramMap.get("subsrcbillentryid_" + subsrcbillentryid);
                        if(subsrcbillentryidObj != null && !"".equals(subsrcbillentryidObj)){
                            subbillentry.set("subsaloutentryid", subsrcbillentryidObj);
                        }

                    }
                }
            }
        }

    }
}
