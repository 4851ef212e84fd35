package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;

/** Seeds bills into the stand-in store and runs operations on them as the platform does. */
public final class Fixture {

    private Fixture() {
    }

    /**
     * Clears every seeded bill. Call it before seeding so no test sees another test's rows.
     */
    public static void reset() {
        DataStore.reset();
    }

    /** A new, unsaved bill with the given field/value pairs. */
    public static DynamicObject bill(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    /** A new row added to the bill's (or row's) entry, with the given field/value pairs. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... kv) {
        return set(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /**
     * kv alternates field name and value. An odd length throws on the last name, and a name that
     * isn't a String throws ClassCastException.
     */
    public static DynamicObject set(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    /**
     * load and op go by primary key, so a bill must be saved through this before either is used on
     * it.
     */
    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** A setting row (pur_updateparamconfig). */
    public static void param(String key, String value) {
        // Each call adds a new row and never replaces one, so a repeated key leaves several rows.
        save(bill("pur_updateparamconfig", "paramkey", key, "paramvalue", value));
    }

    /** The entry row ids a push's source query finds under the plug-in's row conditions. */
    public static List<Object> sourceRows(String entity, String entry, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        // The alias id is what lets each result row be read back as row.get("id").
        for (DynamicObject row : QueryServiceHelper.query(entity, entry + ".id id", filters.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    /** Runs the operation on saved bills by their ids, with the given option (or a new one). */
    public static OperationResult op(String key, String entity, OperateOption option, DynamicObject... bills) {
        // Only ids are passed, so the operation works on what is stored. Unsaved changes on the
        // given objects do not take part.
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bills[i].getPkValue();
        }
        // A null option becomes a fresh one, so callers with no variables can pass null.
        return OperationServiceHelper.executeOperate(key, entity, ids, option == null ? OperateOption.create() : option);
    }
}
