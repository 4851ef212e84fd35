/*
 * Recomputes amount, tax and tax-inclusive total on entry rows from whichever field changed, and
 * sums entry values up to the header. Each public method reads a row's inputs and derives an
 * amount and a tax-inclusive total. It then hands both to setActAmounts, which writes them and
 * sets tax as their difference. Field names take an optional suffix, so the same rules serve entry
 * collections whose fields end in a digit.
 */
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按变化的字段重算分录金额，无状态。
 */
public class CalDynamic implements ICalDynamic {

    /**
     * 第 rowIndex 行字段变化后重算：数量 qty 变化时金额 = 数量 × 单价 price、价税合计 = 数量 × 含税单价 taxprice；
     * 价税合计 taxamount 变化时金额 = 价税合计 / (1 + 税率 taxrate/100)；税额 tax 为两者之差。其他字段不重算。
     */
    @Override
    public void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex) {
        DynamicObject row = bill.getDynamicObjectCollection(entryKey).get(rowIndex);
        if ("qty".equals(fieldKey)) {
            BigDecimal qty = row.getBigDecimal("qty");
            // This path uses an empty suffix, so it works on unsuffixed fields. For example, qty 3
            // at price 10.005 gives 30.015, which rounds half-up to 30.02.
            setActAmounts(row, "", actRound(qty.multiply(row.getBigDecimal("price"))),
                actRound(qty.multiply(row.getBigDecimal("taxprice"))));
        } else if ("taxamount".equals(fieldKey)) {
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            // Moving the point turns a rate of 13 into 0.13, so the divisor is 1.13. A total of
            // 113 then gives amount 100.00 and tax 13.00.
            BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").movePointLeft(2));
            setActAmounts(row, "", taxAmount.divide(rate, 2, RoundingMode.HALF_UP), taxAmount);
        }
    }

    /**
     * 分录的数量、金额、税额、价税合计汇总到单头 sumqty、sumamount、sumtax、sumtaxamount。
     */
    @Override
    public void calSum(DynamicObject bill, String entryKey) {
        String[] fields = {"qty", "amount", "tax", "taxamount"};
        for (String field : fields) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                sum = sum.add(row.getBigDecimal(field));
            }
            // Header keys are built by prefixing the field name, so qty lands in sumqty and
            // taxamount in sumtaxamount. An empty collection sets each header sum to zero.
            bill.set("sum" + field, sum);
        }
    }

    /**
     * 未匹配价税合计 unmatchtaxamount = 未匹配数量 unmatchqty × 行价税合计 taxamount / 数量 qty（字段带分录后缀，
     * 如 entryentity1 → 1）；数量为 0 的行取整行价税合计。
     */
    @Override
    public void calEntryUnmatchAmt(DynamicObject bill, String entryKey) {
        calEntryUnmatch(bill, entryKey, "taxamount");
    }

    /**
     * 未匹配金额（不含税）unmatchamount = 未匹配数量 × 行金额 amount / 数量，同上。
     */
    @Override
    public void calEntryUnmatchAmount(DynamicObject bill, String entryKey) {
        calEntryUnmatch(bill, entryKey, "amount");
    }

    private void calEntryUnmatch(DynamicObject bill, String entryKey, String amountField) {
        // Every non-digit is dropped: entryentity1 gives 1, and a key with no digits gives an
        // empty suffix.
        String suffix = entryKey.replaceAll("\\D", "");
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal qty = row.getBigDecimal("qty" + suffix);
            BigDecimal amount = row.getBigDecimal(amountField + suffix);
            // A zero quantity would mean dividing by zero, so the whole amount is taken instead.
            // For example, qty 10, amount 100 and unmatchqty 4 give 40.00.
            row.set("unmatch" + amountField + suffix, qty.signum() == 0 ? amount
                : amount.multiply(row.getBigDecimal("unmatchqty" + suffix)).divide(qty, 2, RoundingMode.HALF_UP));
        }
    }

    /**
     * 按实际数量 qty 算：金额 = 数量 × 单价 price，实际对账价税合计与价税合计 = 数量 × 含税单价 taxprice，税额为差。
     */
    @Override
    public void calByEntryActQtyChange(DynamicObject bill, String entryKey, String suffix) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal qty = row.getBigDecimal("qty" + suffix);
            BigDecimal taxAmount = actRound(qty.multiply(row.getBigDecimal("taxprice" + suffix)));
            // The checked total is written without the suffix, unlike the fields it is computed
            // from.
            row.set("actchecktaxamount", taxAmount);
            setActAmounts(row, suffix, actRound(qty.multiply(row.getBigDecimal("price" + suffix))), taxAmount);
        }
    }

    /**
     * 按实际对账价税合计 actchecktaxamount 算：金额 = 价税合计 / (1 + 税率 taxrate/100)，税额为差。
     */
    @Override
    public void calByEntryActCheckTaxAmountChange(DynamicObject bill, String entryKey, String suffix) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal taxAmount = row.getBigDecimal("actchecktaxamount");
            BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate" + suffix).movePointLeft(2));
            setActAmounts(row, suffix, taxAmount.divide(rate, 2, RoundingMode.HALF_UP), taxAmount);
        }
    }

    /**
     * 按实际对账金额（不含税）actcheckamount 算：税额 = 金额 × 税率/100，实际对账价税合计与价税合计为两者之和。
     */
    @Override
    public void calByEntryActCheckAmountChange(DynamicObject bill, String entryKey, String suffix) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal amount = row.getBigDecimal("actcheckamount");
            // Tax is rounded to two places before it is added. For example, amount 100 at rate 13
            // gives 1300, moved to 13.00, for a total of 113.00.
            BigDecimal taxAmount = amount.add(actRound(amount.multiply(row.getBigDecimal("taxrate" + suffix)).movePointLeft(2)));
            row.set("actchecktaxamount", taxAmount);
            setActAmounts(row, suffix, amount, taxAmount);
        }
    }

    private void setActAmounts(DynamicObject row, String suffix, BigDecimal amount, BigDecimal taxAmount) {
        row.set("amount" + suffix, amount);
        row.set("taxamount" + suffix, taxAmount);
        // Deriving tax as the difference keeps amount plus tax exactly equal to the total,
        // whatever rounding was applied to either value.
        row.set("tax" + suffix, taxAmount.subtract(amount));
    }

    private BigDecimal actRound(BigDecimal value) {
        // Rounds to two decimal places, half-up, the same scale used by the divisions above.
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
