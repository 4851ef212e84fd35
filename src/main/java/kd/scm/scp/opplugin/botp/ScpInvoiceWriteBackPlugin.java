/*
 * During write-back, sets the source row's entry status from audit and unaudit of the target.
 * preparePropertys loads ispresent1 and entrystatus1. afterCloseRow then sets entrystatus1 to "B"
 * on audit or "A" on unaudit, but only when the target row's ispresent1 is true.
 */
package kd.scm.scp.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

public class ScpInvoiceWriteBackPlugin extends AbstractWriteBackPlugIn {
	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		super.preparePropertys(e);
		// Without these keys the rows would lack the properties, and afterCloseRow would return
		// early.
		e.getFieldKeys().add("entryentity1.ispresent1");
		e.getFieldKeys().add("entryentity1.entrystatus1");
	}

	@Override
	public void afterCloseRow(AfterCloseRowEventArgs e) {
		super.afterCloseRow(e);

		DynamicObject targetActiveRow = e.getTargetActiveRow();
		DynamicObject srcActiveRow = e.getSrcActiveRow();

		// Missing rows, or rows without the needed property, are left untouched.
		if (targetActiveRow == null || !targetActiveRow.containsProperty("ispresent1")
				|| srcActiveRow == null || !srcActiveRow.containsProperty("entrystatus1")) {
			return;
		}
		Boolean ispresent = targetActiveRow.getBoolean("ispresent1");
		// 操作类型
		String opType = this.getOpType();
		// The operation name is compared ignoring case. Any other operation, or ispresent1 false,
		// leaves the source status as it is.
		if (ispresent && "audit".equalsIgnoreCase(opType) ) {
			// 审核时更新来源分录状态
			srcActiveRow.set("entrystatus1", "B");
		} else if (ispresent && "unaudit".equalsIgnoreCase(opType)) {
			// 反审核时恢复来源分录状态
			srcActiveRow.set("entrystatus1", "A");
		}

	}

}
