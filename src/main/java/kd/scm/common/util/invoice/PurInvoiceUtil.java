/*
 * Blocks an invoice operation when any goods line has a zero quantity, reporting every offending
 * invoice and row in one message.
 */
package kd.scm.common.util.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 发票工具。
 */
public class PurInvoiceUtil {

    /**
     * 货物行（行类型 linetype1 不按金额控制，即控制标准 controlcriterion 不为 "1"）数量 qty1 为 0 时取消操作，
     * 提示单据编号与行号。
     */
    public static void checkGoodsLineQuantity(BeforeOperationArgs e, DynamicObject[] invoices) {
        StringBuilder message = new StringBuilder();
        for (DynamicObject invoice : invoices) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                DynamicObject lineType = row.getDynamicObject("linetype1");
                // A row with no line type counts as a goods line, so it is checked too.
                boolean goodsLine = lineType == null || !"1".equals(lineType.getString("controlcriterion"));
                if (goodsLine && row.getBigDecimal("qty1").signum() == 0) {
                    message.append(ResManager.loadKDString("发票{0}第{1}行：货物行的数量不能为0。", "PurInvoiceUtil_0",
                        "scm-scp-opplugin", invoice.getString("billno"), row.getString("seq"))).append('\n');
                }
            }
        }
        // Every row is checked before the operation is cancelled, so the user sees all problems at
        // once. trim drops the final newline.
        if (message.length() > 0) {
            e.setCancel(true);
            e.setCancelMessage(message.toString().trim());
        }
    }
}
