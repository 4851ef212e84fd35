/*
 * Sets an invoice's deduction amount from the detail rows whose source bill type is in the given
 * set.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票扣款计算。
 */
public class PurInvoiceDeductionCalHelper {

    /**
     * 发票扣款金额 deductamount = 来源为扣款单（srcbilltype1 在 deductBillTypes 中）的明细行实际对账价税合计之和。
     */
    public static void calDeduction(DynamicObject invoice, Set<String> deductBillTypes) {
        BigDecimal deduction = BigDecimal.ZERO;
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
            if (deductBillTypes.contains(row.getString("srcbilltype1"))) {
                deduction = deduction.add(row.getBigDecimal("actchecktaxamount"));
            }
        }
        // The field is always overwritten, so an invoice with no matching rows gets zero. Matching
        // rows of 20 and 30 give 50.
        invoice.set("deductamount", deduction);
    }
}
