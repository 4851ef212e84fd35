/*
 * Submit operation for reconciliation bills: it loads every field of the bill, adds a
 * match-quantity validator, and inside the transaction overwrites entryentity1 rows' unmatchqty1
 * with quantities held in the operation options under each row's id. It then recalculates the
 * entry's unmatched amounts bill by bill.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.opplugin.validator.ScpCheckMatchQtyValidator;

/**
 * 对账提交.
 */
public final class ScpCheckSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field of the bill type is requested, so later steps work on complete rows and not
        // only on fields that other plugins ask for.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new ScpCheckMatchQtyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject dataEntities[] = e.getDataEntities();
        DynamicProperty unMatchQtyPro = null;
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        RefObject<String> result = new RefObject<>();
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity1");
            // The property handle is taken from the entry collection's type for each bill and used
            // to set values directly on the rows.
            unMatchQtyPro = rows.getDynamicObjectType().getProperty("unmatchqty1");
            for (DynamicObject row : rows) {
                String entryId = row.getString("id");
                // tryGetVariableValue only tests whether the key exists; the value is read again
                // below, and a null value leaves the row unchanged. For example, option "1001"
                // holding "5.5" sets unmatchqty1 of row 1001 to 5.5, while a non-numeric string
                // makes new BigDecimal throw NumberFormatException.
                if (this.getOption().tryGetVariableValue(entryId, result)) {
                    String needUpdateQtyString = this.getOption().getVariableValue(entryId);

                    if (needUpdateQtyString != null) {
                        unMatchQtyPro.setValue(row, new BigDecimal(needUpdateQtyString));
                    }
                }
            }
            // Amounts are recalculated only after all of this bill's quantity updates, so they
            // reflect the new unmatched quantities.
            iCalDynamic.calEntryUnmatchAmt(bill, "entryentity1");
            iCalDynamic.calEntryUnmatchAmount(bill, "entryentity1");
        }
    }
}
