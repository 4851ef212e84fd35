package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateUtil {

    /**
     * 按格式解析日期，不符合格式时抛出 IllegalArgumentException。
     */
    public static Date string2date(String text, String pattern) {
        // A new SimpleDateFormat is made on each call, so concurrent callers share no formatter
        // state. parse reads from the start of the text and may ignore trailing characters.
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The original text becomes the message and the ParseException the cause.
            throw new IllegalArgumentException(text, e);
        }
    }
}
