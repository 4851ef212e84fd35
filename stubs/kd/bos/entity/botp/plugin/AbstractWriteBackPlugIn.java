package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

/** Stand-in for the platform (kd.bos): the base of write-back plug-ins; every event does nothing. */
public abstract class AbstractWriteBackPlugIn {

    private String opType;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    public void afterCloseRow(AfterCloseRowEventArgs e) {
    }
}
