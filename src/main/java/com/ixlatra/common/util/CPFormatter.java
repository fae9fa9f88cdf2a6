/*
 * Turns numbers, percentages, durations, dates, version numbers, file paths and registration keys
 * into display strings, and converts between time and rate units. Formatting patterns live in
 * static fields. The DecimalFormat ones are held per thread so that the static methods can run on
 * any thread. Path overloads chain: a File becomes a string path, which is then laid out for the
 * running operating system. The duration labels are built once and passed to Time for every
 * elapsed-time string.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.CPVersionUtil;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CPFormatter {

    /**
     * DecimalFormat is not thread-safe, so each thread lazily gets its own instance; "#,##0"
     * groups thousands and drops decimals, so 1234567.8 prints as "1,234,568" in an English
     * locale.
     */
    private static ThreadLocal<DecimalFormat> NUMBER_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("#,##0");
        }
    };
    /**
     * Two-decimal percentage, so 0.0512 prints as "5.12%".
     */
    private static ThreadLocal<DecimalFormat> PERCENT_LONG_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0.00%");
        }
    };
    /**
     * Whole-number percentage, so 0.45 prints as "45%".
     */
    private static ThreadLocal<DecimalFormat> PERCENT_SHORT_FORMAT = new ThreadLocal<DecimalFormat>() {

        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0%");
        }
    };

    /**
     * Joda's short date-time style for the default locale; Joda formatters are immutable, so one
     * static instance can be shared across threads.
     */
    private static DateTimeFormatter DATE_TIME_FORMAT_SHORT = DateTimeFormat.shortDateTime();

    private static DateTimeFormatter DATE_FORMAT_SHORT = DateTimeFormat.shortDate();

    /**
     * Pattern handed to CPVersionUtil whenever a numeric version is printed.
     */
    private static String VERSION_FORMAT = "M.d.yyyy";

    public static String NA = "NA";

    /**
     * Maps the label keys passed to Time to the words shown; only "<1min", "mon" and "mons"
     * display text that differs from their key.
     */
    public static final Properties DURATION_LABELS_SHORT = new Properties();

    static {
        DURATION_LABELS_SHORT.put("<1min", "< 1 min");
        DURATION_LABELS_SHORT.put("min", "min");
        DURATION_LABELS_SHORT.put("mins", "mins");
        DURATION_LABELS_SHORT.put("hr", "hr");
        DURATION_LABELS_SHORT.put("hrs", "hrs");
        DURATION_LABELS_SHORT.put("day", "day");
        DURATION_LABELS_SHORT.put("days", "days");
        DURATION_LABELS_SHORT.put("mon", "month");
        DURATION_LABELS_SHORT.put("mons", "months");
        DURATION_LABELS_SHORT.put("yr", "yr");
        DURATION_LABELS_SHORT.put("yrs", "yrs");
    }

    /**
     * Protected, so the class cannot be created from outside its package but can still be
     * subclassed.
     */
    protected CPFormatter() {
    }

    public static String getFileSizeString(double bytes) {
        // The cast truncates fractional bytes toward zero before formatting.
        return Formatter.getFileSizeString((long) bytes);
    }

    public static String getDurationString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, DURATION_LABELS_SHORT);
    }

    /**
     * Values outside 0 to 1 give NA. Values above 0.1 use whole percents, and lower ones use two
     * decimals: 0.25 gives "25%" and 0.05 gives "5.00%". Exactly 0.1 falls in the two-decimal
     * branch and prints "10.00%".
     */
    public static String getPercent(double percent) {
        if ((percent > 1) || (percent < 0))
            return NA;
        else if (percent > .1)
            return PERCENT_SHORT_FORMAT.get().format(percent);
        else
            return PERCENT_LONG_FORMAT.get().format(percent);
    }

    public static String getNumberString(Integer number) {
        // A null Integer yields an empty string rather than NA.
        String result = "";
        if (number != null) {
            result = getNumberString(number.intValue());
        }
        return result;
    }

    public static String getNumberString(int number) {
        return NUMBER_FORMAT.get().format(number);
    }

    public static String getNumberString(long number) {
        return NUMBER_FORMAT.get().format(number);
    }

    /**
     * Negative values show as NA; other values use the grouped integer format, so 12.6 prints
     * "13".
     */
    public static String negativeSafe(double value) {
        if (value < 0)
            return NA;

        return NUMBER_FORMAT.get().format(value);
    }

    public static String negativeSafe(final String text) {
        try {
            // Percent signs are removed before parsing, so "45%" is read as 45 and printed "45".
            final double value = Double.parseDouble(text.replaceAll("%", ""));
            return negativeSafe(value);
        } catch (final NumberFormatException nfe) {
            // Text that is still not a number after stripping is returned unchanged.
            return text;
        }
    }

    public static String getLongDateString(long millis) {
        return DATE_TIME_FORMAT_SHORT.print(millis);
    }

    public static String formatDateTime(Date date) {
        return DATE_TIME_FORMAT_SHORT.print(date.getTime());
    }

    public static String formatDate(Date date) {
        return DATE_FORMAT_SHORT.print(date.getTime());
    }

    public static String formatVersionNumber(long version) {
        return CPVersionUtil.getVersionAsString(version, VERSION_FORMAT);
    }

    public static String getPath(File file) {
        String safePath = FileUtility.getSafePath(file);
        return getPath(safePath);
    }

    public static String getPath(String path) {
        return getPath(path, SystemProperties.getOs());
    }

    /**
     * Separators are first normalized by FileUtility, and a volume returns only its name.
     * Otherwise the Windows drive colon or the leading non-Windows slash is dropped, one trailing
     * slash is dropped, and the remaining slashes become " > ". For example, a Windows path that
     * reaches the drive check as "C:/Users/me/" ends as "C > Users > me".
     */
    public static String getPath(String path, Os os) {
        path = FileUtility.fixSeparators(path);
        if (FileUtility.isSafePathAVolume(path)) {
            return FileUtility.getVolumeName(path);
        }
        // Only a colon in the second position, as after a drive letter, is removed, and only its
        // first occurrence.
        if (os.equals(Os.Windows) && (path.indexOf(':') == 1)) {
            path = path.replaceFirst("[:]", "");
        }
        // Stripping the root slash keeps the result from starting with " > ".
        if (!os.equals(Os.Windows) && path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.replaceAll("/", " > ");
    }

    /**
     * Hyphens are removed and the remainder is checked by CPValidation. An invalid key comes back
     * exactly as given. A valid one is split after characters 4, 8 and 12 into four hyphen-joined
     * groups and upper-cased. Keys without a value yield "".
     */
    public static String formatKey(String key) {

        if (!LangUtils.hasValue(key)) {
            return "";
        }

        String formatted = key.replaceAll("[-]", "");
        if (!CPValidation.isValidRegistrationKey(formatted)) {
            return key;
        }

        formatted = MessageFormat.format("{0}-{1}-{2}-{3}", formatted.substring(0, 4), formatted.substring(4, 8), formatted.substring(8, 12),
                formatted.substring(12));

        return formatted.toUpperCase();
    }

    public static String flattenKey(String formattedKey) {
        // Reverses formatKey's layout: lower-cases the key and removes every hyphen.
        return formattedKey.toLowerCase().replaceAll("-", "");
    }

    public static int toDaysFromMinutes(int minutes, int minimum) {
        // Multiplies in long arithmetic and then divides, so partial days are truncated: 2880
        // minutes gives 2 days and 2000 minutes gives 1. A result below minimum is raised to it.
        int days = (int) (minutes * (60 * 1000L) / (24 * 60 * 60 * 1000L));
        if (days < minimum) {
            days = minimum;
        }
        return days;
    }

    public static int toMinutesFromDays(int days) {
        // Each day is 1440 minutes; the long product is narrowed to int.
        return (int) (days * (24 * 60 * 60 * 1000L) / (60 * 1000L));
    }

    public static int toMinutesFromMs(long ms, int minimum) {
        // Partial minutes are truncated, so 90000 ms gives 1 before the minimum is applied.
        int minutes = (int) (ms / (60 * 1000L));
        if (minutes < minimum) {
            minutes = minimum;
        }
        return minutes;
    }

    public static int toHoursFromMs(long ms, int minimum) {
        int hours = (int) (ms / (60 * 60 * 1000L));
        if (hours < minimum) {
            hours = minimum;
        }
        return hours;
    }

    public static int toDaysFromMs(long ms, int minimum) {
        int days = (int) (ms / (24 * 60 * 60 * 1000L));
        if (days < minimum) {
            days = minimum;
        }
        return days;
    }

    public static long toMsFromDays(int days) {
        // The long constant makes the multiplication long, so large day counts do not overflow
        // int.
        return days * (24 * 60 * 60 * 1000L);
    }

    public static long toMsFromHours(int hours) {
        return hours * (60 * 60 * 1000L);
    }

    public static long toMsFromMinutes(int minutes) {
        return minutes * (60 * 1000L);
    }

    /**
     * Kilobytes to Kilobits
     *
     * @param kBps Kilobytes per second
     * @return Kilobits per second
     */
    public static float toKbps(float kBps) {
        // A byte is 8 bits, so 100 KB/s becomes 800 kbps.
        return kBps * 8;
    }

    /**
     * Kilobits to Kilobytes
     */
    public static float toKBps(float kbps) {
        return kbps / 8;
    }

}
