/*
 * Stamps who rejected the bill and when, then refreshes the confirmation status of the source
 * purchase orders. onPreparePropertys adds the extra fields to the load list so the entities
 * passed to beginOperationTransaction carry them. For each bill, the current user and time are
 * written as both confirmer and rejecter, and the bills are saved. The "pur_order" records named
 * by each bill's sourcebillid are then loaded. updatePurOrder recomputes their cfmstatus and
 * changestatus and saves them in a second update.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*****************
 * 驳回时记录确认人、驳回人及时间，并刷新来源采购订单的确认状态
 *
 */
public class ScpXOrderRepulseOp extends AbstractOperationServicePlugIn {
	
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// Without these keys the rejecter, confirmer and source id fields used below would not be
    	// loaded onto the bills.
    	List<String> fieldKeys = e.getFieldKeys();
    	fieldKeys.add("sourcebillid");
    	fieldKeys.add("cfm");
    	fieldKeys.add("cfmdate");
    	fieldKeys.add("rejecter");//驳回人
    	fieldKeys.add("rejectdate");//驳回时间
    }

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
        // No bills means nothing to stamp and no purchase orders to refresh.
        if (bills == null || bills.length == 0) {
            return;
        }
        for (DynamicObject xOrder : bills) {
        	// The same user id is written as confirmer and as rejecter. Each timestamp is its own
        	// Date, so the two times can differ by a few milliseconds.
        	xOrder.set("cfm", RequestContext.get().getCurrUserId());
        	xOrder.set("cfmdate", new Date(System.currentTimeMillis()));
        	xOrder.set("rejecter", RequestContext.get().getCurrUserId());
        	xOrder.set("rejectdate", new Date(System.currentTimeMillis()));
		}
        // The bills are saved before the purchase orders are loaded and updated, in a separate
        // save call.
        SaveServiceHelper.update(bills);
		//采购订单的确认时间
		Object[] purIds = Arrays.stream(bills).map(bill -> bill.getLong("sourcebillid")).toArray();
		// A blank "pur_order" object is created only to get its type for the load by id.
		DynamicObjectType purOrderType = BusinessDataServiceHelper.newDynamicObject("pur_order").getDynamicObjectType();
		DynamicObject[] purOrders = BusinessDataServiceHelper.load(purIds, purOrderType);
		updatePurOrder(purOrders);
		
	}

    /**
     * The status is chosen from the purchase order's own cfmdate, rejectdate and logstatus. A set
     * cfmdate gives "B" whatever the other fields hold. With no cfmdate, a set rejectdate gives
     * "C". With neither date, logstatus D, E, F or G gives "E" and any other value gives "A". For
     * example, both dates null and logstatus "D" gives "E". changestatus is reset to "A" on every
     * order.
     */
    private static void updatePurOrder(DynamicObject[] purOrders) {
        for (DynamicObject purOrder : purOrders) {
            String logStatus = purOrder.getString("logstatus");
            Object cfmDate = purOrder.get("cfmdate");
            Object rejectDate = purOrder.get("rejectdate");
            if (cfmDate == null) {
                if (rejectDate != null) {
                    purOrder.set("cfmstatus", "C");
                }
                else if (!"D".equals(logStatus) && !"E".equals(logStatus) && !"F".equals(logStatus) && !"G".equals(logStatus)) {
                    purOrder.set("cfmstatus", "A");
                }
                else {
                    purOrder.set("cfmstatus", "E");
                }
            }
            else {
                purOrder.set("cfmstatus", "B");
            }
            purOrder.set("changestatus", "A");
        }
        SaveServiceHelper.update(purOrders);
    }
    
}
