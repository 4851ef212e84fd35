package kd.bos.stub.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in (not the platform): the e-invoice cloud, reached through
 * DispatchServiceHelper.invokeBizService("imc", "sim", "InvoiceCloudService", "deleteInvoice", invoiceCode, invoiceNo).
 * It keeps its own invoices by code and number. deleteInvoice removes a held invoice and answers {"errcode":"0000"};
 * for an invoice it does not hold it answers {"errcode":"1001","description":"..."} and changes nothing.
 */
public class InvoiceCloudService {

    private static final Set<String> INVOICES = new LinkedHashSet<>();

    /** Makes an invoice known to the cloud (tests). */
    public static synchronized void addInvoice(String invoiceCode, String invoiceNo) {
        INVOICES.add(key(invoiceCode, invoiceNo));
    }

    /** Whether the cloud holds the invoice. */
    public static synchronized boolean holds(String invoiceCode, String invoiceNo) {
        return INVOICES.contains(key(invoiceCode, invoiceNo));
    }

    /** Forgets every invoice. */
    public static synchronized void reset() {
        INVOICES.clear();
    }

    public synchronized Map<String, Object> deleteInvoice(String invoiceCode, String invoiceNo) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (INVOICES.remove(key(invoiceCode, invoiceNo))) {
            answer.put("errcode", "0000");
        } else {
            answer.put("errcode", "1001");
            answer.put("description", "invoice not found: code " + invoiceCode + ", number " + invoiceNo);
        }
        return answer;
    }

    private static String key(String invoiceCode, String invoiceNo) {
        return invoiceCode + "|" + invoiceNo;
    }
}
