/*
 * Each tax type constant carries the code stored on the bill, "1" or "2", which getVal returns.
 */
package kd.scm.common.enums;

/**
 * 税率类型：价外税-含税、价内税-含税。
 */
public enum TaxTypeEnum {

    TAXSEXPRICE_INTAX("1"), TAXSINPRICE_INTAX("2");

    private final String val;

    TaxTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
