/*
 * Conversion plugin for store module receipts. It limits the push to material rows whose quantity
 * still exceeds the quantity already delivered. afterConvert only runs the base behaviour.
 */
package kd.scm.scp.opplugin.botp;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * 用于门店模块收货单转换处理
 */
public class ScpModuleReceiptConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // The description is shown for filtered rows. The expression and the QFilter state the
        // same condition, so a row with qty 10 and reldeliverqty 10 is excluded.
        e.setCustFilterDesc( ResManager.loadKDString("单据已全部收货。", "ScpModuleReceiptConvertPlugin_0", "scm-scp-opplugin") );
        e.setCustFilterExpression(" (  materialentry.qty >  materialentry.reldeliverqty  ) ");
        QFilter qFilter = QFilter.of(" materialentry.qty >  materialentry.reldeliverqty ");
        e.getCustQFilters().add(qFilter);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
    }

}
