/*
 * Collects static helpers for SWT controls. They read and write text without extra whitespace or
 * repeated updates, hide controls together with their layout space, and copy values between a
 * DateTime and a Calendar. They also fit strings into a pixel width by putting an ellipsis at the
 * left, middle or right. The trimming works in two layers: trim measures text with a GC and calls
 * trimLeft, trimMiddle or trimRight with a shrinking character count until the result fits.
 */
package com.renrilin.swt.util;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.layout.VerticalSortData;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.util.Calendar;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public abstract class SWTUtil {

    private static final Logger log = LoggerFactory.getLogger(SWTUtil.class.getName());

    public enum TextTrim {
        NONE, LEFT, MIDDLE, RIGHT
    }

    public static final VerifyListener READONLY_VERIFY_LISTENER = new VerifyListener() {

        public void verifyText(VerifyEvent e) {
            // Refuses every change, with or without a modifier key, so the text stays as it is.
            e.doit = false;
        }
    };

    /**
     * Returns the trimmed text, or null when the control is null or when its text fails
     * LangUtils.hasValue before or after trimming, so callers need only one null check.
     */
    public static String getText(Text control) {
        if (control == null) return null;

        String text = control.getText();
        if (!LangUtils.hasValue(text)) return null;

        text = text.trim();
        return LangUtils.hasValue(text) ? text : null;
    }

    public static String getTextToLower(Text control) {
        String text = getText(control);
        return (text != null ? text.toLowerCase() : null);
    }

    /**
     * Writes o's string form to a Label, Text, Link or Button and returns true only when the shown
     * text actually changed; any other control type is left as it is and gives false.
     * IGNORE_EVENTS is set on the control while the text is written, so listeners can tell
     * programmatic changes apart, and the finally block clears it even if a setter throws.
     */
    public static boolean setText(Control control, Object o, int maxLength) {
        if (control == null) {
            return false;
        }

        boolean changed = false;
        try {
            control.setData("IGNORE_EVENTS", new Boolean(true));
            String shortText = "", longText = o != null ? o.toString() : "";
            if (LangUtils.hasValue(longText) && maxLength > 0) {
                // If Formatter.rightTrim shortens the text to fit maxLength, the full text becomes
                // the tooltip; if nothing was cut, the tooltip is removed.
                shortText = Formatter.rightTrim(longText, maxLength);
                if (!LangUtils.equals(longText, shortText)) {
                    // only set the tooltip if needed
                    String current = control.getToolTipText();
                    // Compared first so that an unchanged tooltip is not set again.
                    if (!longText.equals(current)) {
                        control.setToolTipText(longText);
                    }
                } else {
                    control.setToolTipText(null);
                }
            }
            if (control instanceof Label) {
                String current = ((Label) control).getText();
                if (!shortText.equals(current)) {
                    ((Label) control).setText(shortText);
                    changed |= true;
                }
            } else if (control instanceof Text) {
                String current = ((Text) control).getText();
                if (!shortText.equals(current)) {
                    ((Text) control).setText(shortText);
                    changed |= true;
                }
            } else if (control instanceof Link) {
                String current = ((Link) control).getText();
                if (!shortText.equals(current)) {
                    ((Link) control).setText(shortText);
                    changed |= true;
                }
            } else if (control instanceof Button) {
                String current = ((Button) control).getText();
                if (!shortText.equals(current)) {
                    ((Button) control).setText(shortText);
                    changed |= true;
                }
            }
        } finally {
            control.setData("IGNORE_EVENTS", null);
        }
        return changed;
    }

    public static boolean setText(Control control, Object o) {
        return setText(control, o, Integer.MAX_VALUE);
    }

    public static int getInt(Text control) {
        return getInt(control, 0);
    }

    /**
     * Parses the raw text without trimming, so surrounding spaces make parsing fail. Unparsable
     * text is logged as a warning and gives defaultValue, as does text that fails hasValue.
     */
    public static int getInt(Text control, int defaultValue) {
        int value = defaultValue;
        String text = control.getText();
        if (LangUtils.hasValue(text)) {
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                DebugException de = new DebugException("Unable to parse Integer for " + text);
                log.warn(de.getMessage(), de);
            }
        }
        return value;
    }

    /**
     * When hiding, marks GridData or RowData as excluded so the parent's layout stops reserving
     * space for the control; this takes effect the next time the parent is laid out.
     * VerticalSortData and String layout data have no exclude flag, so the control is only hidden;
     * any other layout data is logged and the control is still hidden.
     */
    public static void setVisible(Control composite, boolean visible) {
        if (composite == null) {
            return;
        }
        Object layout = composite.getLayoutData();
        if (layout != null) {
            if (layout instanceof GridData) {
                ((GridData) layout).exclude = !visible;
            } else if (layout instanceof RowData) {
                ((RowData) layout).exclude = !visible;
            } else if (layout instanceof VerticalSortData || layout instanceof String) {
                // known layout data without exclusion
            } else {
                DebugRuntimeException e = new DebugRuntimeException(
                        "Unable to exclude control, unknown layout data. " + layout.getClass().getSimpleName());
                log.warn(e.getMessage(), e);
            }
        }
        composite.setVisible(visible);
    }

    public static boolean isVisible(Control control) {
        return control != null && !control.isDisposed() ? control.isVisible() : false;
    }

    /**
     * Starts from the current time, so fields the control does not carry, such as milliseconds,
     * keep their current values. SWT DateTime and Calendar both count months from 0, so the month
     * passes straight through.
     */
    public static Calendar getDateTime(DateTime control) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, control.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, control.getDay());
        cal.set(Calendar.YEAR, control.getYear());
        cal.set(Calendar.HOUR_OF_DAY, control.getHours());
        cal.set(Calendar.MINUTE, control.getMinutes());
        cal.set(Calendar.SECOND, control.getSeconds());
        return cal;
    }

    public static void setDateTime(DateTime control, Calendar cal) {
        if (control == null) {
            return;
        }
        // Setting day 1 first means no month or year change meets a day that the new month lacks.
        // Example: moving from January 31 to February 15 goes January 1, February 1, then day 15.
        control.setDay(1);
        control.setMonth(cal.get(Calendar.MONTH));
        control.setYear(cal.get(Calendar.YEAR));
        control.setDay(cal.get(Calendar.DAY_OF_MONTH));
        control.setHours(cal.get(Calendar.HOUR_OF_DAY));
        control.setMinutes(cal.get(Calendar.MINUTE));
        control.setSeconds(cal.get(Calendar.SECOND));
    }

    /**
     * Returns six lowercase hex digits with no leading '#'; for example, red 255, green 128 and
     * blue 0 give ff8000.
     */
    public static String asHtmlColor(Color color) {
        return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Returns text unchanged when it already fits in width pixels. Otherwise it estimates a first
     * character count from the overflow, then tries one character fewer on each pass until the
     * trimmed text fits or the count reaches 1.
     */
    public static String trim(GC gc, String text, int width, TextTrim trim) {
        if (trim.equals(TextTrim.NONE)) {
            return text;
        }
        int diff = gc.textExtent(text).x - width;
        if (diff < 0) {
            return text;
        }
        int charWidth = gc.textExtent("W").x;
        // The width of 'W' serves as a wide character for the estimate. Example: a 20-character
        // text 30 pixels too wide, with W 10 pixels wide, starts at 17 characters.
        int chars = text.length() - (diff / charWidth);
        chars = chars < 1 ? 1 : chars;
        String trimmedText = text;
        int extent = gc.textExtent(trimmedText).x;
        while (extent > width && chars > 1) {
            if (trim.equals(TextTrim.LEFT)) {
                trimmedText = trimLeft(text, chars);
            } else if (trim.equals(TextTrim.MIDDLE)) {
                trimmedText = trimMiddle(text, chars);
            } else if (trim.equals(TextTrim.RIGHT)) {
                trimmedText = trimRight(text, chars);
            }
            extent = gc.textExtent(trimmedText).x;
            --chars;
        }
        return trimmedText;
    }

    /**
     * The GC is created only for measuring and is disposed in finally, because it holds a native
     * resource.
     */
    public static int getWidth(String text, Drawable control) {
        GC gc = new GC(control);
        try {
            return gc.textExtent(text).x;
        } finally {
            if (!gc.isDisposed()) {
                gc.dispose();
            }
        }
    }

    public static int getTextHeight(String text, Drawable control) {
        GC gc = new GC(control);
        try {
            // DRAW_DELIMITER and DRAW_TAB make line breaks and tabs count, so multi-line text
            // reports its full height.
            return gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).y;
        } finally {
            if (!gc.isDisposed()) {
                gc.dispose();
            }
        }
    }

    public static String trim(Drawable control, String text, int width, TextTrim trim) {
        GC gc = new GC(control);
        try {
            return trim(gc, text, width, trim);
        } finally {
            if (!gc.isDisposed()) {
                gc.dispose();
            }
        }
    }

    /**
     * Wraps text in the anchor tags that an SWT Link shows as a clickable span; unlink removes
     * only plain <a> and </a> tags, not tags with attributes.
     */
    public static String link(String text) {
        return "<a>" + text + "</a>";
    }

    public static String unlink(String text) {
        return text.replaceAll("<a>", "").replaceAll("</a>", "");
    }

    /**
     * Keeps the last len-3 characters after '...', so the result is len long. Example:
     * 'abcdefghij' with len 7 gives '...ghij'. Strings of six or fewer characters, or already
     * within len, come back whole, and a len below 4 still keeps one character.
     */
    public static String trimLeft(String str, int len) {
        if (!LangUtils.hasValue(str)) {
            return "";
        }
        if (str.length() <= 6 || str.length() <= len) {
            return str;
        }
        int keep = Math.max(len - 3, 1);
        String result = "..." + str.substring(str.length() - keep);
        assert result.length() == 4 || result.length() == len : result + " != " + len;
        return result;
    }

    /**
     * Splits the kept characters around '...', and the head takes the leftover character. Strings
     * of nine or fewer characters go to trimRight instead. Example: 20 characters with len 10
     * gives keep 3 and remainder 1, so 4 head characters, '...' and 3 tail characters make 10.
     */
    public static String trimMiddle(String str, int len) {
        if (!LangUtils.hasValue(str)) {
            return "";
        }
        if (str.length() <= 6 || str.length() <= len) {
            return str;
        }
        if (str.length() <= 9 || str.length() <= len) {
            return trimRight(str, len);
        }
        int keep = (len - 3) / 2;
        // too short to keep characters on both sides
        if (keep < 1) {
            return trimRight(str, len);
        }
        int remainder = (len - 3) % keep;
        String result = str.substring(0, keep + remainder) + "..." + str.substring(str.length() - keep);
        assert result.length() == 4 || result.length() <= len : result + " > " + len;
        return result;
    }

    /**
     * Keeps the first len-3 characters followed by '...'; for example, 'abcdefghij' with len 7
     * gives 'abcd...'.
     */
    public static String trimRight(String str, int len) {
        if (!LangUtils.hasValue(str)) {
            return "";
        }
        if (str.length() <= 6 || str.length() <= len) {
            return str;
        }
        int keep = Math.max(len - 3, 1);
        String result = str.substring(0, keep) + "...";
        assert result.length() == 1 || result.length() == len;
        return result;
    }

    /**
     * Switches the GC to antialiased shapes and text and returns the same GC, so the call can be
     * chained.
     */
    public static GC enableAntialiasForText(GC gc) {
        if (Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage())
                || Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
            // Chinese and Japanese locales keep the default antialiasing.
            gc.setAntialias(SWT.DEFAULT);
            gc.setTextAntialias(SWT.DEFAULT);
        } else {
            gc.setAntialias(SWT.ON);
            gc.setTextAntialias(SWT.ON);
        }
        return gc;
    }

    /**
     * Prints 0 and uses none of the helpers.
     */
    public static void main(String[] args) {
        System.out.println(0);
    }
}
