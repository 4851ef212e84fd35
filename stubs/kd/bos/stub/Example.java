/*
 * Drives the stubs end to end from main: data is seeded straight into the store and the confirm
 * operation runs through the operation stub. The push is assembled by hand, with the conversion
 * plug-in's event arguments built here, and a tracker link exists only because of the explicit
 * addLink call.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.opplugin.botp.ScpOrderToSaloutstockPlugin;

/**
 * The example, playing the platform's part: seeds an order with two rows, confirms it by the
 * operation key, pushes it into a delivery through the conversion plug-in's events, and prints
 * the resulting bills.
 */
public class Example {

    public static void main(String[] args) {
        DataStore.reset();
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("scp_order");
        order.set("billno", "PO-0001");
        order.set("billstatus", "C");
        order.set("cfmstatus", "A");
        addRow(order, 2001L, "10", "5.65");
        addRow(order, 2002L, "4", "11.30");
        SaveServiceHelper.save(new DynamicObject[] {order});

        OperationResult confirm = OperationServiceHelper.executeOperate("confirm", "scp_order", new Object[] {order.getPkValue()},
            OperateOption.create());
        System.out.println("confirm: " + (confirm.isSuccess() ? "ok" : confirm.getAllErrorOrValidateInfo()));
        print(BusinessDataServiceHelper.loadSingle(order.getPkValue(), "scp_order"));

        DynamicObject delivery = push(order.getPkValue());
        System.out.println("pushed delivery:");
        print(BusinessDataServiceHelper.loadSingle(delivery.getPkValue(), "scp_saloutstock"));
    }

    private static void addRow(DynamicObject order, long material, String qty, String taxPrice) {
        DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
        row.set("material", material);
        row.set("qty", new BigDecimal(qty));
        row.set("basicqty", new BigDecimal(qty));
        row.set("taxprice", new BigDecimal(taxPrice));
        row.set("price", new BigDecimal(taxPrice).divide(new BigDecimal("1.13"), 2, BigDecimal.ROUND_HALF_UP));
        row.set("taxrate", new BigDecimal("13"));
    }

    /** The push order → delivery, with the conversion plug-in's events in the platform's order. */
    private static DynamicObject push(Object orderId) {
        ScpOrderToSaloutstockPlugin plugin = new ScpOrderToSaloutstockPlugin();
        List<ListSelectedRow> selected = new ArrayList<>();
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(orderId, "scp_order").getDynamicObjectCollection("materialentry")) {
            selected.add(new ListSelectedRow(orderId, row.getPkValue()));
            entryIds.add((Long) row.getPkValue());
        }
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selected);
        plugin.beforeBuildRowCondition(condition);
        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());

        List<QFilter> filters = new ArrayList<>(condition.getCustQFilters());
        // The ids of every entry row are added as a filter, so this push always takes all rows of
        // the order.
        filters.add(new QFilter("materialentry.id", "in", entryIds));
        DynamicObjectCollection source = QueryServiceHelper.query("scp_order",
            "id,billno,materialentry.id,materialentry.material material,materialentry.qty qty,materialentry.basicqty basicqty,"
                + "materialentry.price price,materialentry.taxprice taxprice,materialentry.taxrate taxrate",
            filters.toArray(new QFilter[0]));
        Map<String, DynamicProperty> fields = new HashMap<>();
        for (String field : new String[] {"materialentry.id", "qty", "basicqty"}) {
            fields.put(field, source.getDynamicObjectType().getProperty(field));
        }
        plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(source, fields));

        // The conversion rule: one delivery row per source row.
        DynamicObject delivery = BusinessDataServiceHelper.newDynamicObject("scp_saloutstock");
        delivery.set("billno", "DN-0001");
        BigDecimal sumQty = BigDecimal.ZERO;
        for (DynamicObject src : source) {
            DynamicObject row = delivery.getDynamicObjectCollection("materialentry").addNew();
            for (String field : new String[] {"material", "qty", "basicqty", "price", "taxprice", "taxrate"}) {
                row.set(field, src.get(field));
            }
            row.set("pobillid", src.get("id"));
            row.set("poentryid", src.get("materialentry.id"));
            row.set("pobillno", src.get("billno"));
            sumQty = sumQty.add(src.getBigDecimal("qty"));
        }
        delivery.set("sumqty", sumQty);
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        targets.add("scp_saloutstock", delivery);
        plugin.afterConvert(new AfterConvertEventArgs(targets));
        SaveServiceHelper.save(new DynamicObject[] {delivery});
        // Saving records no link in these stubs; without this call the tracker would find no
        // target for the order.
        BFTrackerServiceHelper.addLink("scp_order", (Long) orderId, "scp_saloutstock", (Long) delivery.getPkValue());
        return delivery;
    }

    private static void print(DynamicObject bill) {
        StringBuilder line = new StringBuilder("  " + bill.getDynamicObjectType().getName());
        for (String field : new String[] {"id", "billno", "cfmstatus", "logstatus", "sumqty"}) {
            if (bill.containsProperty(field)) {
                line.append(' ').append(field).append('=').append(bill.getString(field));
            }
        }
        System.out.println(line);
        for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
            StringBuilder rowLine = new StringBuilder("    row");
            for (String field : new String[] {"seq", "material_id", "qty", "price", "amount", "taxamount", "rowlogstatus", "poentryid"}) {
                if (row.containsProperty(field)) {
                    rowLine.append(' ').append(field).append('=').append(row.get(field));
                }
            }
            System.out.println(rowLine);
        }
    }
}
