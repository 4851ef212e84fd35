/*
 * Post-processes the target bills produced from store module lists. A bill of consume type "0" is
 * switched to type "1" when any of its sub-entries, under control "B", has reached its extra-ratio
 * quantity. Every material row's srcbillid is gathered across all target bills. "scp_modulelist"
 * is queried once for id and billno, and each material row's srcbillno is filled from the record
 * whose id matches.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用于门店模块消耗-领用单/消耗出库单/退回单的转换处理
 */
public final class ScpModuleConsumeConvertPlugin extends AbstractConvertPlugIn {

    /**
     * 转换后事件
     * @param e 事件参数
     */
    @Override
    public void afterConvert (final AfterConvertEventArgs e) {
        super.afterConvert(e);
        final ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only the target entities of the target main type are processed.
        final ExtendedDataEntity[] tarEntitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        List<Object> moduleListIds = new ArrayList<>(8);
        for (ExtendedDataEntity entity : tarEntitys) {
            // This flag starts true and becomes false when a sub-entry has control "B" and
            // subsumconqty >= extraratioqty. For example, 10 against 8 clears it.
            Boolean isAllConsumeAbove = true;
            final DynamicObject dataEntity = entity.getDataEntity();
            final String consumetype = dataEntity.getString("consumetype");
            final DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
            for (DynamicObject materialentry : materialentrys) {
                String srcbillid = materialentry.getString("srcbillid");
                // srcbillid must be a numeric string. Ids from all target bills go into one list,
                // duplicates included, for the single query below.
                moduleListIds.add( Long.valueOf(srcbillid) );
                final DynamicObjectCollection subentryentitys = materialentry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subentryentity : subentryentitys) {
                    final String overissuecontrl = subentryentity.getString("overissuecontrl");
                    final BigDecimal subsumconqty = subentryentity.getBigDecimal("subsumconqty");
                    final BigDecimal extraratioqty = subentryentity.getBigDecimal("extraratioqty");
                    if ( "B".equals(overissuecontrl) && subsumconqty.compareTo(extraratioqty) >= 0 ) {
                        isAllConsumeAbove = false;
                    }
                }
            }
            // Only type "0" is switched, and any other consume type is kept.
            if ( !isAllConsumeAbove && "0".equals(consumetype) ) {
                dataEntity.set("consumetype", "1");
            }
        }
        QFilter qf = new QFilter("id","in",moduleListIds.toArray());
        DynamicObjectCollection datas = QueryServiceHelper.query("scp_modulelist", "id,billno", new QFilter[] { qf });
        for (ExtendedDataEntity entity : tarEntitys) {
            final DynamicObject dataEntity = entity.getDataEntity();
            final DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
            for (DynamicObject materialentry : materialentrys) {
                final String srcbillidStr = materialentry.getString("srcbillid");
                final Long srcbillid = Long.parseLong(srcbillidStr);
                // Each row scans the query result for the first matching id. A row with no match
                // keeps its existing srcbillno.
                Optional<DynamicObject> findFirst = datas.stream().filter(t -> srcbillid.longValue() == t.getLong("id"))
                        .findFirst();
                if (findFirst.isPresent()) {
                    final DynamicObject modulelist = findFirst.get();
                    materialentry.set("srcbillno", modulelist.getString("billno"));
                }
            }
        }
    }

}
