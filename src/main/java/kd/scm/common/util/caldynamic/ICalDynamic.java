/*
 * Contract for recomputing a bill's entry and header amounts after a field changes;
 * CalDynamicFactory supplies the CalDynamic implementation.
 */
package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额计算。
 */
public interface ICalDynamic {

    /**
     * rowIndex is a zero-based position in the entry collection named by entryKey.
     */
    void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex);

    void calSum(DynamicObject bill, String entryKey);

    void calEntryUnmatchAmt(DynamicObject bill, String entryKey);

    void calEntryUnmatchAmount(DynamicObject bill, String entryKey);

    void calByEntryActQtyChange(DynamicObject bill, String entryKey, String suffix);

    void calByEntryActCheckTaxAmountChange(DynamicObject bill, String entryKey, String suffix);

    void calByEntryActCheckAmountChange(DynamicObject bill, String entryKey, String suffix);
}
