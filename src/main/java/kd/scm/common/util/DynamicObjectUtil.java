/*
 * Builds comma-separated select-field strings from entity metadata, for the header or one entry,
 * and pulls ids or entry field values out of loaded bills. The two select builders share join.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 动态对象工具。
 */
public class DynamicObjectUtil {

    /**
     * 单据头字段标识，以逗号连接。
     */
    public static String getSelectfields(String entityNumber, boolean isQuery) {
        // The result starts with "id" and adds every non-entry header property, for example
        // "id,billno,org".
        return join(EntityMetadataCache.getDataEntityType(entityNumber), "id", "");
    }

    /**
     * 在已有字段后追加分录字段，写作 分录.字段。
     */
    public static String getEntrySelectfields(String selectFields, String entityNumber, String entryKey, boolean isQuery) {
        // If entryKey is not an entry property, the cast throws ClassCastException.
        EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(entityNumber).getProperty(entryKey);
        // Appends entryKey.id and every non-entry property of the entry row, each prefixed by the
        // key. For example, "id,billno" with "materialentry" becomes
        // "id,billno,materialentry.id,materialentry.qty,…".
        return join(entry.getDynamicCollectionItemPropertyType(), selectFields + "," + entryKey + ".id", entryKey + ".");
    }

    private static String join(DynamicObjectType type, String head, String prefix) {
        StringBuilder fields = new StringBuilder(head);
        for (DynamicProperty prop : type.getProperties()) {
            // Nested entry properties are skipped so no sub-entry is selected, and id is skipped
            // because the head already carries it.
            if (!(prop instanceof EntryProp) && !"id".equals(prop.getName())) {
                fields.append(',').append(prefix).append(prop.getName());
            }
        }
        return fields.toString();
    }

    /**
     * 取主键，fieldKey 为空时取 id。
     */
    public static List<Long> array2ListId(DynamicObject[] objs, String fieldKey) {
        List<Long> ids = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            // A null fieldKey falls back to "id". The list keeps one element per object, in input
            // order.
            ids.add(obj.getLong(fieldKey == null ? "id" : fieldKey));
        }
        return ids;
    }

    /**
     * 取各单据分录上某字段的值。
     */
    public static List<String> getProVal2List(DynamicObject[] bills, String entryKey, String propKey) {
        List<String> values = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // Values keep the bill and row order, including duplicates and empty strings.
                values.add(row.getString(propKey));
            }
        }
        return values;
    }
}
