/*
 * Builds QFilter conditions from a nested map of field to (operator to value), then either loads
 * business data or runs a plain query with them. Both public methods share toFilters, so a field
 * with several operators yields several filters, and all of them go into one array.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 以 {字段: {比较符: 值}} 形式的条件加载或查询单据，各条件之间为"且"。
 */
public class ORMUtil {

    public static DynamicObject[] load(String entityNumber, String selectFields, Map<String, Map<String, Object>> filter) {
        return BusinessDataServiceHelper.load(entityNumber, selectFields, toFilters(filter));
    }

    public static DynamicObjectCollection queryDynamicObjectCollection(String entityNumber, String selectFields,
        Map<String, Map<String, Object>> filter) {
        return QueryServiceHelper.query(entityNumber, selectFields, toFilters(filter));
    }

    private static QFilter[] toFilters(Map<String, Map<String, Object>> filter) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> field : filter.entrySet()) {
            for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                // Example: {"billstatus": {"=": "C"}, "qty": {">": 0, "<": 10}} yields three
                // filters. Their order follows the maps' iteration order.
                filters.add(new QFilter(field.getKey(), condition.getKey(), condition.getValue()));
            }
        }
        // An empty outer map, or inner maps that are all empty, gives an empty array.
        return filters.toArray(new QFilter[0]);
    }
}
