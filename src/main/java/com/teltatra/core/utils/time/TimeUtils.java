/*
 * Formats the current moment as a yyyy-MM-dd date in the default time zone, using US-locale
 * digits.
 */
package com.teltatra.core.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Today's local date, e.g. 2024-05-31.
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
