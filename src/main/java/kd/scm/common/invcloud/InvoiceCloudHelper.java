/*
 * Deletes an invoice from the e-invoice cloud through a remote service, and turns a failed answer
 * into an exception.
 */
package kd.scm.common.invcloud;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 电子发票云。
 */
public class InvoiceCloudHelper {

    /**
     * 按发票代码 invoicecode、发票号码 invoiceno 删除发票云中的发票；未开到发票云（两者皆空）的发票不调用。
     * 发票云答复失败时抛出异常，删除操作随之失败。
     */
    public static void deleteInvoice(DynamicObject invoiceBill) {
        String invoiceCode = invoiceBill.getString("invoicecode");
        String invoiceNo = invoiceBill.getString("invoiceno");
        // The call is skipped only when both fields are empty. If just one is set, the request
        // still goes out with the other one empty.
        if (invoiceCode.isEmpty() && invoiceNo.isEmpty()) {
            return;
        }
        Map<String, Object> answer = DispatchServiceHelper.invokeBizService("imc", "sim", "InvoiceCloudService",
            "deleteInvoice", invoiceCode, invoiceNo);
        // Any errcode other than "0000", including a missing one, counts as failure. The message
        // includes the invoice number and the service's description.
        if (!"0000".equals(answer.get("errcode"))) {
            throw new IllegalStateException(ResManager.loadKDString("发票云删除发票{0}失败：{1}", "InvoiceCloudHelper_0",
                "scm-scp-opplugin", invoiceNo, answer.get("description")));
        }
    }
}
