/*
 * Limits which receipt rows can be pushed down to a return: while row conditions are built, it
 * sets the description shown for excluded rows and a filter that keeps only rows whose receiptqty
 * still exceeds relreturnqty.
 */
package kd.scm.scp.opplugin.botp;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;

public class ScpModuleReceiptReturnConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        e.setCustFilterDesc(ResManager.loadKDString("单据已全部退货。", "ScpModuleReceiptReturnConvertPlugin_0", "scm-scp-opplugin",
                new Object[0]));
        StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("  materialentry.receiptqty >  materialentry.relreturnqty ");
        sb.append(" ) ");
        e.setCustFilterExpression(sb.toString());
        // The QFilter repeats the rule of the expression string, so a row with 10 received and 10
        // returned fails both.
        QFilter qFilter =
            QFilter.of(" materialentry.receiptqty >  materialentry.relreturnqty ");
        e.getCustQFilters().add(qFilter);
    }
}
