/*
 * Thin wrappers that format and parse dates with a pattern in the default locale.
 */
package com.evletix.chat.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatUtil {
    public static String formatDate(String patten, Object o) {
        // A new SimpleDateFormat is made per call because instances are not thread-safe. o may be
        // a Date or a Number of epoch milliseconds.
        SimpleDateFormat s = new SimpleDateFormat(patten, Locale.getDefault());
        return s.format(o);
    }

    public static Date parseDate(String patten, String date) {
        Date d = null;
        try {
            SimpleDateFormat s = new SimpleDateFormat(patten, Locale.getDefault());
            d = s.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the text does not match the pattern.
        return d;
    }
}
