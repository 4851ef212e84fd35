/*
 * Runs an operation in memory from its registration in the metadata, creating plug-ins and
 * validators by reflection and letting validators drop failing bills. It then fires the before,
 * begin, end and after events around the operation's own work, and restores a store snapshot on
 * cancel or on a runtime exception inside the transaction.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;

/**
 * Stand-in for the platform's operation service: runs an operation from its registration in the
 * metadata, with the plug-in events and validators in the platform's order, the operation's own
 * work, and the store put back when anything throws inside the transaction.
 */
public class OperationServiceHelper {

    /** data: the bills themselves, or their ids. */
    public static OperationResult executeOperate(String key, String entity, Object[] data, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        MainEntityType.Operation op = type.getOperations().get(key);
        if (op == null) {
            throw new IllegalArgumentException(entity + " has no operation " + key);
        }
        DynamicObject[] bills = data instanceof DynamicObject[] ? (DynamicObject[]) data : BusinessDataServiceHelper.load(data, type);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : op.plugins == null ? new ArrayList<String>() : op.plugins) {
            AbstractOperationServicePlugIn plugin = create(name);
            plugin.initialize(type, option == null ? OperateOption.create() : option);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (String name : op.validators == null ? new ArrayList<String>() : op.validators) {
            addValidators.addValidator(create(name));
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(addValidators);
        }
        Set<DynamicObject> valid = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            valid.add(bill);
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validate(validator, key, op.type, valid, result);
        }
        List<ExtendedDataEntity> validExt = new ArrayList<>();
        valid.forEach(bill -> validExt.add(new ExtendedDataEntity(bill)));
        if (validExt.isEmpty() && bills.length > 0) {
            // Every bill failed validation; an empty batch still runs its events.
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, valid.toArray(new DynamicObject[0]), validExt);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.cancel(before.getCancelMessage());
            return result;
        }
        DynamicObject[] objs = validExt.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        Object snapshot = DataStore.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, objs);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            if (begin.isCancelOperation()) {
                DataStore.restore(snapshot);
                result.cancel(key + " cancelled");
                return result;
            }
            execute(op, entity, objs);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, objs);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            result.cancel(e.getMessage());
            return result;
        }
        AfterOperationArgs after = new AfterOperationArgs(key, objs);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        for (DynamicObject bill : objs) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String name) {
        // Short plug-in names are looked up only in these two fixed packages, unlike the platform,
        // which registers plug-ins by full class name.
        String[] candidates = name.contains(".") ? new String[] {name}
            : new String[] {"kd.scm.scp.opplugin." + name, "kd.scm.scp.opplugin.validator." + name};
        for (String candidate : candidates) {
            try {
                return (T) Class.forName(candidate).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no plug-in " + name);
    }

    /** Runs a validator on the valid bills (or on every row of its entry); an error drops the bill. */
    private static void validate(AbstractValidator validator, String key, String opType, Set<DynamicObject> valid, OperationResult result) {
        List<ExtendedDataEntity> entities = new ArrayList<>();
        String entry = validator.getEntityKey();
        for (DynamicObject bill : valid) {
            if (entry != null && bill.containsProperty(entry)) {
                bill.getDynamicObjectCollection(entry).forEach(row -> entities.add(new ExtendedDataEntity(row, bill)));
            } else {
                entities.add(new ExtendedDataEntity(bill));
            }
        }
        validator.initialize(key, opType, entities.toArray(new ExtendedDataEntity[0]));
        validator.validate();
        for (Object[] message : validator.getMessages()) {
            DynamicObject bill = ((ExtendedDataEntity) message[0]).getBill();
            result.addInfo(bill.getPkValue(), (String) message[1], (ErrorLevel) message[2]);
            if (message[2] == ErrorLevel.Error) {
                valid.remove(bill);
            }
        }
    }

    /** The operation's own work, by its type. */
    private static void execute(MainEntityType.Operation op, String entity, DynamicObject[] bills) {
        // Only these types change fields in this stub, and the status values they write are fixed
        // here; every other type only saves the bills as they are.
        switch (op.type) {
            case "delete":
                for (DynamicObject bill : bills) {
                    DataStore.delete(entity, bill.getPkValue());
                }
                return;
            case "donothing":
                return;
            case "submit":
                setAll(bills, "billstatus", "B");
                break;
            case "audit":
                setAll(bills, "billstatus", "C");
                break;
            case "unaudit":
                setAll(bills, "billstatus", "A");
                break;
            case "statusconvert":
                setAll(bills, op.field, op.value);
                break;
            default:
                break;
        }
        SaveServiceHelper.save(bills);
    }

    private static void setAll(DynamicObject[] bills, String field, String value) {
        for (DynamicObject bill : bills) {
            bill.set(field, value);
        }
    }
}
