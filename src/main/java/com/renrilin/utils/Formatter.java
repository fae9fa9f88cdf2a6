package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Byte;
import com.renrilin.io.Byte.Type;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Contains methods to format data in a variety of ways.
 *
 */
public class Formatter {

    public static final String FORMAT_KEY = "format";

    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";

    private static Base16 base16 = new Base16();

    private static class Formats {

        /**
         * DecimalFormat is not thread-safe, so each thread gets its own pair of instances instead
         * of sharing static ones.
         */
        private static ThreadLocal<Formats> FORMATS = new ThreadLocal<Formats>() {

            protected Formats initialValue() {
                return new Formats();
            }
        };

        /**
         * Precise mode uses the two-decimal pattern and the default mode the one-decimal pattern.
         * formatSize later strips an all-zero fraction either way.
         */
        public static DecimalFormat getSizeDecimalFormat(boolean morePrecision) {
            return morePrecision ? FORMATS.get().sizePreciseDecimalFormat : FORMATS.get().sizeDecimalFormat;
        }

        private final DecimalFormat sizeDecimalFormat = new DecimalFormat("0.0");
        private final DecimalFormat sizePreciseDecimalFormat = new DecimalFormat("0.00");
    }

    /**
     * The most compact local representation of a date. 8/6/04, for example.
     * 
     * @param date
     * @return
     */
    public static String getShortLocalDateString(Date date) {
        return getShortLocalDateString(date, null);
    }

    public static String getShortLocalDateString(Date date, String defaultValue) {
        // A null date yields defaultValue. The short style follows the JVM default locale, so the
        // same date can print differently on other machines.
        return (date == null) ? defaultValue : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Get a date string that is compliant with ISO standards. YYYY-MM-DD
     * 
     * @param date
     * @return
     */
    public static String getIsoDateString(Date date) {
        return getIsoDateString(date, null);
    }

    public static String getIsoDateString(Date date, String defaultValue) {
        return (date == null) ? defaultValue : getDateString(date, "yyyy-MM-dd"); // Re: ISO8601
    }

    public static String getDateString(Date date) {
        // A null date returns null here, unlike the overloads that take a default value.
        return (date != null) ? getDateString(date.getTime(), DEFAULT_DATE_FORMAT) : null;
    }

    public static String getDateString(Date date, String format) {
        return (date != null) ? getDateString(date.getTime(), format) : null;
    }

    public static String getDateString(long timeMs, String format) {
        return Time.getTimeString(new Date(timeMs), format);
    }

    public static String getHourMinuteString(int hmMs) {
        return getHourMinuteString((long) hmMs);
    }

    public static String getHourMinuteString(long hmMs) {
        // The argument is in milliseconds. Partial minutes are dropped and hours never wrap at 24.
        // For example, 5,430,000 ms is 90 min and prints "01:30", and 90,000,000 ms prints
        // "25:00".
        long totalMin = hmMs / 60000;
        long numHours = totalMin / 60;
        long numMinutes = totalMin % 60;
        DecimalFormat dc = new DecimalFormat("00");
        return dc.format(numHours) + ":" + dc.format(numMinutes);
    }

    public int getTimeZoneOffset(String timeZoneString) {
        TimeZone tz = TimeZone.getTimeZone(timeZoneString);
        // TimeZone maps unknown IDs to GMT, which gives 0. The raw offset is in milliseconds and
        // ignores daylight saving time.
        return tz.getRawOffset();
    }

    public static String getNumberString(long num, String pattern) {
        // num is in hundredths, so 12345 with pattern "0.00" gives "123.45".
        double dnum = num / (double) 100;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    public static String getNumberString(Integer num, String pattern) {
        // A null Integer gives an empty string rather than a formatted zero.
        if (num == null) {
            return "";
        } else {
            return getNumberString(num.intValue(), pattern);
        }
    }

    public static String getNumberString(int num, String pattern) {
        double dnum = num / (double) 100;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    /**
     * Unlike the long and int overloads, this value is not divided by 100.
     */
    public static String getNumberString(double num, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(num);
    }

    public static String getTruncatedPriceString(Double num) {
        // num must not be null. Only an exact ".00" suffix is removed: 12.0 becomes "12", while
        // 12.5 stays "12.50".
        DecimalFormat df = new DecimalFormat("0.00");
        String price = df.format(num.doubleValue());

        // Truncate ".00"
        if (price.substring(price.length() - ".00".length()).equals(".00")) {
            price = price.substring(0, price.length() - ".00".length());
        }

        return price;
    }

    public static String getPriceString(int amount) {
        // amount is in cents and is printed with grouping, so 123456 becomes "1,234.56".
        DecimalFormat df = new DecimalFormat("#,##0.00");
        return df.format(amount / 100.0);
    }

    public static String getTruncatedPriceString(int amount) {
        // A whole amount loses its ".00": 150000 becomes "1,500", while 150050 stays "1,500.50".
        String tgt = getPriceString(amount);

        // Truncate ".00"
        if (tgt.endsWith(".00")) {
            tgt = tgt.substring(0, tgt.length() - ".00".length());
        }

        return tgt;
    }

    public static String formatPhoneString(String phone) {
        if (phone == null) {
            return null;
        }

        // Every non-digit is dropped, then one leading 0 or 1. So "1 (222) 333-4444" reduces to
        // "2223334444" and prints "(222)333-4444", with no space after the parenthesis.
        String digits = phone.replaceAll("\\D", "");
        digits = digits.replaceAll("^[01]", "");

        if (digits.length() == 10) {
            return "(" + digits.substring(0, 3) + ")" + digits.substring(3, 6) + "-" + digits.substring(6, 10);
        } else {
            // Anything that is not exactly ten digits after stripping is returned exactly as
            // given.
            return phone;
        }
    }

    /**
     * Get a (recommended) user message for a time duration.
     * 
     * @param millis
     * @return
     */
    public static String getDurationString(long millis) {

        // Milliseconds
        if (millis < 1000) {
            // Values are truncated, never rounded up. 999 gives "999ms", 59,999 gives "59sec ",
            // 3,599,999 gives "59min 59sec" and 3,600,000 gives "1hr 0min". Negative input lands
            // here, so -5 gives "-5ms".
            return millis + "ms";
        }

        // Seconds
        if (millis < 60000) {
            return (millis / 1000) + "sec ";
        }

        // Minutes & seconds
        long seconds = millis / 1000;
        if (seconds < 3600) {
            return seconds / 60 + "min " + seconds % 60 + "sec";
        }

        // Hours and minutes
        long totalMin = millis / 60000;
        return (totalMin / 60) + "hr " + totalMin % 60 + "min";
    }

    /**
     * Get a string in the format of m:ss Or h:mm:ss
     * 
     * @param timeInSeconds
     * @return String
     */
    public static String getAudioTimeString(long timeInSeconds) {
        // 7 gives "0:07". 65 gives "01:05", because past the first minute the minutes are padded
        // to two digits. 3725 gives "01:02:05".
        long hours, min, seconds;

        if (timeInSeconds < 60) {
            return "0:" + padTime(timeInSeconds);
        }

        hours = 0;
        min = 0;
        seconds = 0;

        if (timeInSeconds < 3600) {
            min = timeInSeconds / 60;
            seconds = timeInSeconds - (min * 60);

            return padTime(min) + ":" + padTime(seconds);
        }

        hours = timeInSeconds / 3600;
        timeInSeconds = timeInSeconds - (hours * 3600);

        min = timeInSeconds > 0 ? timeInSeconds / 60 : 0;
        seconds = timeInSeconds > 0 ? timeInSeconds - (min * 60) : 0;

        return padTime(hours) + ":" + padTime(min) + ":" + padTime(seconds);
    }

    private static String padTime(long time) {
        // Pads only up to two digits; larger values such as 100 hours print in full.
        return time < 10 ? "0" + time : "" + time;
    }

    /**
     * Get a better elapse time string based on elapsed time
     * 
     * @param millis The elapse time in milliseconds
     * @return
     */
    public static String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round);
    }

    /**
     * Get a better elapse time string based on elapsed time, no rounding
     * 
     * @param millis The elapse time in milliseconds
     * @return
     */
    public static String getElapsedTimeString(long millis) {
        return Time.getElapsedTimeString(millis);
    }

    /**
     * Get a better elapse time string based on a start date till now
     * 
     * @param date
     * @return
     */
    public static String getElapsedTimeString(Date date) {
        return Time.getElapsedTimeString(date);
    }

    /**
     * Get a better elapse time string based on a start date till now
     * 
     * @param date
     * @return
     */
    public static String getElapsedTimeString(Date date, boolean round) {
        return Time.getElapsedTimeString(date, round);
    }

    // ===========================================================================================
    //
    // File size strings
    //
    // ===========================================================================================

    /**
     * Get the size represented in a given byte value in human-readable formats.
     * 
     * @param bytes
     * @param defaultValue
     * @return
     */
    public static String getFileSizeString(Long bytes, String defaultValue) {
        if (bytes == null) {
            return defaultValue;
        } else {
            return getFileSizeString(bytes);
        }
    }

    /**
     * Get the size represented in a given byte value in human-readable formats.
     * 
     * @return
     */
    public static String getFileSizeString(Long bytes) {
        return getSizeString(bytes, Type.Decimal, false);
    }

    /**
     * Get the size represented in a given byte value in human-readable formats as bits.
     * 
     * @return
     */
    public static String getFileSizeStringAsBits(Long bytes) {
        return getSizeStringAsBits(bytes, Type.Decimal, false);
    }

    /**
     * size is already divided down to its unit. It is rounded half-up to one decimal (two in precise mode) and an
     * all-zero fraction is dropped: 3.04 gives "3", and 3.25 gives "3.3".
     */
    private static String formatSize(double size, boolean morePrecision) {
        // rounding mode
        RoundingMode roundMode = RoundingMode.HALF_UP;

        long intPart = (long)size;
        // Values from 999.95 up to 1000 would round half-up to "1000" under the current label.
        // Rounding down prints "999.9" instead, e.g. 999,960 decimal bytes gives "999.9KB".
        if (intPart == 999) {
            double fractionPart = size - intPart;
            // if the fraction part is at or above the limit, round down (999.96 -> 999.9)
            // instead of rounding up to the next whole number (1000)
            
            double roundDownLimit = 0.95;
            if (morePrecision) {
                roundDownLimit = 0.995;
            }
            roundMode = (fractionPart >= roundDownLimit) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        }

        // The scale is fixed before DecimalFormat sees the value, so the rounding mode chosen
        // above decides the last digit.
        BigDecimal bd = new BigDecimal(size).setScale(morePrecision ? 2 : 1, roundMode);
        String format = Formats.getSizeDecimalFormat(morePrecision).format(bd);

        // Trims a zero fraction so whole sizes print as "3MB" rather than "3.0MB".
        if (!morePrecision && format.endsWith(".0")) {
            format = format.substring(0, format.length() - 2);
        } else if (morePrecision && format.endsWith(".00")) {
            format = format.substring(0, format.length() - 3);
        }
        return format;
    }

    public static String getSizeString(Long bytes, Type type, boolean morePrecision) {
        return getSizeString(bytes, type, morePrecision, null);
    }

    public static String getMemorySizeString(Long bytes) {
        // Binary units are capped at MB. At the MB step the divisor equals max, which stops the
        // scan, so 5 GiB prints "5120MB".
        return getSizeString(bytes, Type.Binary, true, Long.valueOf(Byte.Binary.MEGABYTE));
    }

    private static String getSizeString(Long bytes, Type type, boolean morePrecision, Long max) {
        // Null, zero and negative sizes all print "0MB".
        if (bytes == null || bytes <= 0) {
            return "0MB";
        }

        // Decimal uses powers of 1000; any other type uses powers of 1024.
        int KB = Type.Decimal.equals(type) ? Byte.Decimal.KILOBYTE : Byte.Binary.KILOBYTE;
        // Anything from 1 byte up to just below one unit prints "1KB", so a tiny file never shows
        // as zero.
        if (bytes < KB) {
            return "1KB";
        }
        String[] labels = new String[] { "KB", "MB", "GB", "TB", "PB", "EB" };
        for (int i = 0; i < labels.length; i++) {
            double amt = Math.pow(KB, (i + 1));
            double size = bytes / amt;

            // Picks the first unit whose value drops below one step, or the last label EB, or the
            // unit whose divisor reaches max. For example, decimal 1,500,000 bytes gives "1.5MB".
            if (size < KB || i == labels.length - 1 || (max != null && amt >= max)) {
                String format = formatSize(size, morePrecision);
                return format + labels[i];
            }
        }

        assert false;
        return "0MB";
    }

    public static String getSizeStringAsBits(Long bytes, Type type, boolean morePrecision) {
        if (bytes == null || bytes <= 0) {
            return "0Mb";
        }

        int KB = Type.Decimal.equals(type) ? 1000 : 1024;
        // bytes * 8 is computed in long arithmetic before widening to double. Labels use a
        // lower-case b for bits.
        double bits = bytes * 8;

        if (bits < KB) {
            // Below one unit the raw bit count prints with a space, e.g. 100 bytes gives "800 b".
            // The other labels have no space.
            return String.valueOf((int)bits) + " b";
        }
        String[] labels = new String[] { "Kb", "Mb", "Gb", "Tb", "Pb", "Eb" };
        for (int i = 0; i < labels.length; i++) {
            double amt = Math.pow(KB, (i + 1));
            double size = bits / amt;

            // For example, decimal 1,000,000 bytes is 8,000,000 bits and prints "8Mb".
            if (size < KB || i == labels.length - 1) {
                String format = formatSize(size, morePrecision);
                return format + labels[i];
            }
        }

        assert false;
        return "0b";
    }

    /*
     * 1k MB = 1 GB 1k GB = 1 TB 1k TB = 1 PB 1k PB = 1 EB
     */

    /**
     * Ensure that a given string is safe for use in javascript scripting.
     * 
     * @param text
     * @return
     */
    public static String safeScript(String text) {
        // text must not be null. Quotes become \" and newlines become the two characters \n, and
        // carriage returns are removed. The extra backslashes are needed because both Java strings
        // and regex replacements treat backslash as an escape.
        text = text.replaceAll("\"", "\\\\\"");
        text = text.replaceAll("\n", "\\\\n");
        text = text.replaceAll("\r", "");
        return text;
    }

    /**
     * URL-encode a string using UTF-8.
     * 
     * @param text
     * @return
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }

        String result = null;
        try {
            // Every JVM supports UTF-8, so the catch never runs and result is never null here.
            // URLEncoder encodes a space as "+".
            result = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Unreachable code
        }

        return result;
    }

    /**
     * Replace reserved HTML characters with encoded forms.
     * 
     * @param text
     * @return
     */
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }

        // Null has already been turned into an empty string, so HTMLEncoder never receives it.
        return HTMLEncoder.encode(text);
    }

    /**
     * Replace reserved HTML characters with encoded forms.
     * 
     * @param text
     * @param replaceNewLines replaces the new lines with <br>
     * @return
     */
    public static String htmlEncode(String text, boolean replaceNewLines) {
        if (text == null) {
            return "";
        }

        return HTMLEncoder.encode(text, replaceNewLines);
    }

    /**
     * Trim a string from the left to a max string length. If the string is longer than 'len', it is trimmed to 'len'
     * characters and '...' are prepended to the string.
     * 
     * @param text
     * @param len
     * @return
     */
    public static String leftTrim(String text, int len) {
        if (text == null) {
            return "";
        }

        // The dots come on top of len, so the result can be len + 3 characters: leftTrim("abcdef",
        // 3) gives "...def".
        return (text.length() > len) ? "..." + text.substring(text.length() - len) : text;
    }

    /**
     * Truncates the String from the middle. Adds ".." to the middle of the string to indicate the string is truncated
     * in the center; these two characters count towards totalCharLength. If the total length of the String is less
     * then or equal to totalCharLength, the entire string will be returned. <br>
     * Example: <br>
     * String = "Something" totalCharLength = 7, leftTrimLength = 1 Returns: "Some..g"
     * 
     * @param str
     * @param totalCharLength length of the visible part of the String
     * @param leftTrimLength The number of characters to keep at the end of the String
     */
    public static String midTrim(String str, int totalCharLength, int leftTrimLength) {
        // nothing to show if the total length cannot hold more than the end part
        if (totalCharLength <= leftTrimLength + 1 || str == null) {
            return "";
        }
        // if the String fits entirely, return the String
        if (str.length() <= totalCharLength) {
            return str;
        }
        // there are two reserved characters
        int effectiveLength = totalCharLength - 2;
        String startString = rightTrim(str, effectiveLength - leftTrimLength);
        String endString = leftTrim(str, leftTrimLength);
        // replace "..."
        startString = startString.replace("...", "");
        endString = endString.replace("...", "");
        return (startString + ".." + endString);
    }

    /**
     * Trim a string from the right to a max string length. If the string is longer than 'len', it is trimmed to 'len'
     * characters and '...' are appended to the string.
     * 
     * @param text
     * @param len
     * @return
     */
    public static String rightTrim(String text, int len) {
        if (text == null) {
            return "";
        }

        int idx = text.indexOf(" ", len);
        if (idx < 0 || idx > len) {
            idx = len;
        }
        if (idx < 0) {
            idx = 0;
        }

        // rightTrim("abcdef", 3) gives "abc...", with the dots on top of len. A negative len gives
        // just "...".
        return (text.length() > len) ? text.substring(0, idx) + "..." : text;
    }

    /**
     * Use this encoding algorithm instead of base64 to handle non-ascii character sets. Encodes to a hex
     * representation.
     * 
     * @param text
     * @return
     */
    public static String base16Encode(String text) {
        // getBytes and new String both use the platform default charset, so decoding must run
        // under the same default to get the text back.
        return (null != text) ? base16.encode(text.getBytes()) : null;
    }

    public static String base16Decode(String text) {
        return new String(base16.decode(text));
    }

    /**
     * Only spaces are replaced; other HTML-reserved characters pass through unchanged.
     */
    public String createNoBreakString(String text) {
        if (text == null) {
            return "";
        }
        // replace spaces with &nbsp;
        char[] chars = text.toCharArray();
        StringBuffer buffer = new StringBuffer(text.length());
        for (char element : chars) {
            switch (element) {
                case ' ':
                    buffer.append("&nbsp;");
                    break;
                default:
                    buffer.append(element);
            }
        }
        return buffer.toString();
    }

    public static String maskCreditCardNumber(String ccn) {
        /*
         * Mask the middle ('x'es instead) if the credit card number is longer than 8 characters; otherwise just
         * return the original.
         */
        int len = ccn.length();

        // ccn must not be null. A 16-character number keeps its first and last four characters
        // with eight 'x' in between.
        if (len > 8) {
            int maskLen = len - 8;
            return ccn.substring(0, 4) + repeatChar('x', maskLen) + ccn.substring(len - 4);
        } else {
            return ccn;
        }
    }

    public static List order(Collection c) {
        return order(c, null);
    }

    public static List order(Collection c, Comparator comparator) {
        if (c == null) {
            return new ArrayList();
        }

        // Sorts a copy and leaves the input collection untouched. A null comparator means natural
        // ordering, so the elements must then be mutually Comparable.
        List sortedList = new ArrayList(c);
        Collections.sort(sortedList, comparator);
        return sortedList;
    }

    private static String repeatChar(char c, int num) {
        StringBuffer buf = new StringBuffer(num);

        for (int i = 0; i < num; i++) {
            buf.append(c);
        }

        return buf.toString();
    }

    public static String obscureNumber(String src) {
        String obscured = "";
        if (src == null) {
            return obscured;
        }
        if (src.length() <= 4) {
            obscured = src;
        } else {
            String beginning = src.substring(0, src.length() - 4);
            String end = src.substring(src.length() - 4);
            // Every character except the last four becomes 'X', so "123456789" gives "XXXXX6789".
            // Strings of four or fewer characters are returned unmasked.
            obscured = beginning.replaceAll(".", "X") + end;
        }
        return obscured;
    }

    public static boolean isObscured(String src) {
        boolean obscured = false;
        // Matches obscureNumber output: true only when there are more than four characters and all
        // but the last four are 'X'.
        if (src == null || "".equals(src) || src.length() <= 4) {
            obscured = false;
        } else {
            String prefix = src.substring(0, src.length() - 4);
            for (int i = 0; i < prefix.length(); i++) {
                if (prefix.charAt(i) != 'X') {
                    break;
                }

                // Reaching the last prefix index means no earlier character broke out of the loop.
                if (i == (prefix.length() - 1)) {
                    obscured = true;
                }
            }
        }

        return obscured;
    }

    public static String plural(String text, long num) {
        // Any count other than exactly 1 takes the plural, including 0 and negatives, so
        // plural("file", 0) gives "files". Only a bare "s" is appended.
        return (text != null) ? ((num != 1) ? text + "s" : text) : text;
    }

    public static String buildDelineatedList(List objects, String separator) {
        if (objects == null) {
            return "";
        }
        return buildDelineatedString(objects.toArray(), separator);
    }

    public static String buildDelineatedString(final Object[] objects, final String separator) {
        if (objects != null && objects.length > 0) {
            final StringBuffer buffer = new StringBuffer();
            String prefix = "";
            for (final Object element : objects) {
                if (element == null) {
                    // Null elements print as "null" rather than being skipped. The separator goes
                    // only between elements, so {a, null, b} with "," gives "a,null,b".
                    buffer.append(prefix + element);
                } else {
                    buffer.append(prefix + element.toString());
                }
                prefix = separator;
            }
            return buffer.toString();
        } else {
            return "";
        }
    }

    public static String buildCommaDelineatedString(final Object[] objects) {
        return buildDelineatedString(objects, ",");
    }

    /**
     * Encapsulated logic for inserting breaks into long Strings. Useful for logging and other purposes. Takes an input
     * String and replaces chunks of it with something like System.getProperty("line.separator") every x lines.
     * 
     * @param src String to break up into multiple lines
     * @param lineLength Number of characters per line before breaking
     * @param lineBreak String used to break the line. Ie. System.getProperty("line.separator") or "\n"
     * @return A String that has been broken up into multiple lines
     */
    public static String breakString(String src, int lineLength, String lineBreak) {
        if (src == null) {
            return src;
        }

        // lineLength must be greater than zero. Chunks are lineLength characters, with lineBreak
        // only between them: "abcdefg", 3, "\n" gives "abc\ndef\ng".
        StringBuilder sb = new StringBuilder(src.length());

        int startPos = 0;
        int endPos = startPos + lineLength;
        boolean breakTheLine = false;

        while (startPos < src.length()) {
            if (breakTheLine) {
                sb.append(lineBreak);
            }

            if (endPos <= src.length()) {
                sb.append(src.substring(startPos, endPos));
            } else if (startPos < src.length()) {
                sb.append(src.substring(startPos));
            } else {
                // Something has gone very wrong if we've reached this spot. This block of code should never execute.
                throw new DebugRuntimeException("breakString algorithm has failed. startPos is greater than src length.", "src="
                    + src, "lineLength=" + lineLength, "lineBreak=" + lineBreak, "startPos=" + startPos, "endPos=" + endPos);
            }

            startPos = endPos;
            endPos = startPos + lineLength;
            breakTheLine = true;
        }

        return sb.toString();
    }// END: breakString

    @Deprecated
    public static String padString(String value, int fieldWidth, String padCharacter) {
        if (padCharacter == null || padCharacter.length() > 1) {
            throw new IllegalArgumentException(
                "Cannot pad a string with a null character or one that is too long. Provided character=" + padCharacter);
        }

        if (value == null) {
            value = "";
        }

        // Pads on the left only. A value longer than fieldWidth is not cut; the check below throws
        // instead.
        StringBuffer paddedString = new StringBuffer(fieldWidth);

        for (int i = 0; i < fieldWidth - value.length(); i++) {
            paddedString.append(padCharacter);
        }

        paddedString.append(value);

        if (paddedString.length() > fieldWidth) {
            throw new DebugRuntimeException("Padding algorithm has failed.", "value=" + value, "fieldWidth=" + fieldWidth,
                "padCharacter=" + padCharacter);
        } else {
            return paddedString.toString();
        }
    }

    /**
     * Pads string from the right side to get to the desired number of characters
     */
    public static String padRight(String text, int len) {
        return padString(text, len, ' ', false);
    }

    /**
     * Pads string from the left side to get to the desired number of characters
     */
    public static String padLeft(String text, int len) {
        return padString(text, len, ' ', true);
    }

    /**
     * Pads a string using the desired char until it is the requested number of characters
     * @return String padded to desired length
     */
    public static String padString(String text, int n, char c, boolean paddingLeft) {
        StringBuilder buff = new StringBuilder(text);
        int strLength = buff.length();
        // text must not be null. Strings already n characters or longer are returned unchanged.
        // Otherwise exactly n - strLength characters are added, e.g. padLeft("ab", 5) gives "
        // ab".
        if (n > 0 && n > strLength) {
            for (int i = 0; i <= n; i++) {
                if (paddingLeft) {
                    if (i < n - strLength) {
                        buff.insert(0, c);
                    }
                } else {
                    if (i > strLength) {
                        buff.append(c);
                    }
                }
            }
        }
        return buff.toString();
    }

    /**
     * @param src string that may or may not start with slashes
     * @return String string with leading slashes removed
     */
    public static String removeLeadingSlashes(String src) {
        if (src == null) {
            return src;
        }
        // Removes a whole leading run of mixed '/' and '\' characters, so "\/a/b" gives "a/b".
        return src.replaceFirst("^[\\/\\\\]+", "");
    }

    /**
     * @param src string that may or may not end with slashes
     * @return String string with trailing slashes removed
     */
    public static String removeTrailingSlashes(String src) {
        if (src == null) {
            return src;
        }
        return src.replaceFirst("[\\/\\\\]+$", "");
    }
    
    public static String translateBackslashesToForwardSlashes(String src) {
        if (src == null) {
            return src;
        }
        // The pattern is one regex-escaped backslash, so each single backslash becomes '/'.
        src = src.replaceAll("\\\\", "/");
        return src;
    }

    public static String pruneSpaceEscapes(String src) {
        if (src == null) {
            return src;
        }
        // Inverse of escapeSpaces: "a\ b" becomes "a b".
        src = src.replaceAll("\\\\ ", " ");
        return src;
    }

    public static String escapeSpaces(String src) {
        if (src == null) {
            return src;
        }
        src = src.replaceAll(" ", "\\\\ ");
        return src;
    }

    /**
     * Slices off a portion of the string. A positive slice takes N characters from the beginning of the string. A
     * negative slice takes N characters from the end of the string. E.g. a slice of 4 of the string
     * "e5b420160d49ee030e6ff3d020473b9b" would be "e5b4". A slice of -4 would be "3b9b".
     * 
     * @param length
     * @return
     */
    public static String slice(String src, int length) {

        if (!LangUtils.hasValue(src)) {
            return src;
        }

        if (src.length() <= length) {
            return src;
        }
        // A positive length at or above the string length returns src whole. A negative length
        // takes characters from the end and must not exceed the length in magnitude, or substring
        // throws.
        if (length >= 0) {
            return src.substring(0, length);
        }
        return src.substring(src.length() + length);
    }
}
