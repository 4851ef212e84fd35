/*
 * Runs as the confirm operation plugin for a supplier bill. At the start of the transaction it
 * sets a confirmed logistics status, but only on bills that have no logistics status yet. When the
 * transaction ends it runs the order-confirm joint processing and then updates the related mall
 * orders from the same bills.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.scp.business.ScpSalOutStockOffsetJointHelper;

public class ScpBillConfirmPlugin extends AbstractOperationServicePlugIn {

	private static final String QTY = "qty";
	private static final String BASICQTY = "basicqty";
	private static final String POBILLID = "pobillid";
	private static final String POENTRYID = "poentryid";
	private static final String POBILLNO = "pobillno";

	private static final String PROMISEDAY = "promiseday";
	private static Log log = LogFactory.getLog(ScpBillConfirmPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// All keys are bare names, with no entry prefix. They include the source and cumulative
		// receipt and stock fields that the confirm helpers may read.
		List<String> filds = e.getFieldKeys();
		filds.add("logstatus");
		filds.add("rowlogstatus");

		filds.add(QTY);
		filds.add(BASICQTY);
		filds.add(POBILLID);
		filds.add(POENTRYID);
		filds.add(POBILLNO);

		filds.add(PROMISEDAY);
		filds.add("billno");
		filds.add("supplier");
		filds.add("person");

		filds.add("srctype");
		filds.add("srcbillid");
		filds.add("srcentryid");

		filds.add("sumreceiptqty");
		filds.add("suminstockqty");
		filds.add("sumrecretqty");
		filds.add("suminstockretqty");

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Only writes a marker line to the log. No data is changed before the transaction.
		log.info("@@@ScpBillConfirmPlugin");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] objs = e.getDataEntities();

		for (DynamicObject bill : objs) {
			// A status counts as unset when it is null, blank after trimming, or the literal text
			// "null". For example, the single space " " written by the unaudit plugin trims to ""
			// and becomes CONFIRM. Any other value is left as it is, and so are its rows.
			if (bill.getString("logstatus") == null || "".equals(bill.getString("logstatus").trim()) || "null".equals(bill.getString("logstatus").trim())) {
				bill.set("logstatus", LogisticsStatusEnum.CONFIRM.getVal());

				DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
				for (DynamicObject row : dynamicObjectCollection) {
					row.set("rowlogstatus", LogisticsStatusEnum.CONFIRM.getVal());
				}
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		DynamicObject[] objs = e.getDataEntities();
		// Order confirmation runs first, then the mall order update, both on the same array of
		// bills.
		ScpSalOutStockOffsetJointHelper.executeOrderConfirm(objs);

		OrderUtil.updateMalOrderByOrder(objs);
	}
}
