/*
 * Formats a millisecond version timestamp as GMT text, either alone with a chosen pattern or
 * appended in parentheses to the raw number.
 */
package com.ixlatra.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CPVersionUtil {

    public static final String DISPLAY_FORMAT = "M.d.yyyy";
    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";
    public static final String BUILD_NUMBER_PREPENDED_STRING = " / Build: ";

    /**
     * One formatter is shared by every call and has its zone and pattern reset each time, so
     * getVersionAsString is synchronized to keep another thread from switching the pattern
     * mid-format.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat();

    private static final TimeZone gmt;

    static {
        gmt = TimeZone.getTimeZone("GMT");
    }

    public static String asString(final long lVersion) {
        // For 0 this gives "0 (1970-01-01T00:00:00:000+0000)".
        return lVersion + " (" + getVersionAsString(lVersion, FORMAT) + ")";
    }

    public synchronized static String getVersionAsString(final long lVersion, final String format) {
        sdf.setTimeZone(gmt);
        sdf.applyPattern(format);
        return sdf.format(new Date(lVersion));
    }

    @Deprecated
    public static String getVersionAsDisplayString(final long lVersion) {
        return getVersionAsString(lVersion, DISPLAY_FORMAT);
    }

}
