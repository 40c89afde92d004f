/*
 * Builds, writes and reads the feed tables' timestamps in one fixed UTC pattern, so that stored
 * text compares the same way the times do.
 */
package com.lorrolia.djnofinasiaremixviral;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format of the feed tables: UTC, to the second, so that text order is time order.
 */
final class DateUtils {
    /**
     * A new format is made on every call because SimpleDateFormat keeps mutable state and must not
     * be shared between threads.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatNow() {
        return format().format(new Date());
    }

    /** Null when the text is not in the format. */
    static Date parseDate(String text) {
        try {
            // Parsing starts at the beginning of the text, and any trailing text after a valid
            // date is ignored.
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
