/*
 * Hands out a new, stateless CalDynamic on each call.
 */
package kd.scm.common.util.caldynamic;

/**
 * 计算器工厂。
 */
public class CalDynamicFactory {

    public ICalDynamic createCal() {
        return new CalDynamic();
    }
}
