package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class AfterCloseRowEventArgs {

    private final DynamicObject targetActiveRow;
    private final DynamicObject srcActiveRow;

    public AfterCloseRowEventArgs(DynamicObject targetActiveRow, DynamicObject srcActiveRow) {
        this.targetActiveRow = targetActiveRow;
        this.srcActiveRow = srcActiveRow;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }
}
