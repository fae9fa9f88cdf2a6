/*
 * Holds the desktop's fonts as static fields that loadFonts sets; loadFonts must run with the
 * display before the fields are read. Each font is sized from the system font's height and can be
 * replaced by a property. load records every font under its property key. getBold derives and
 * caches a bold font per key from that record, falling back to the system font for keys never
 * loaded.
 */
package com.ixlatra.desktop.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * The fonts of the desktop, made once by loadFonts from the system font. A property
 * "font.<name>" = "face,height[,bold]" replaces one of them, e.g. font.small=Arial,8.
 */
public class CPFont {

    public static Font DEFAULT;
    public static Font SMALL;
    public static Font TASK_TAB;
    public static Font PORTLET_TITLE;
    public static Font PORTLET_TITLE_BOLD;
    public static Font LOGIN_TITLE;
    public static Font LOGIN_SAFE_HEADER;

    private static final Map<String, Font> fonts = new HashMap<String, Font>();
    private static final Map<String, Font> boldFonts = new HashMap<String, Font>();
    private static Display display;

    public static synchronized void loadFonts(Display display, Properties props) {
        CPFont.display = display;
        // Only the first FontData of the system font is used, and heights are offsets from it;
        // e.g. a 12-point system font gives SMALL 11, the portlet titles 13 and LOGIN_TITLE 16.
        FontData sys = display.getSystemFont().getFontData()[0];
        int h = sys.getHeight();
        DEFAULT = load(props, "font.default", sys.getName(), h, SWT.NORMAL);
        SMALL = load(props, "font.small", sys.getName(), h - 1, SWT.NORMAL);
        TASK_TAB = load(props, "font.taskTab", sys.getName(), h, SWT.NORMAL);
        PORTLET_TITLE = load(props, "font.portletTitle", sys.getName(), h + 1, SWT.NORMAL);
        PORTLET_TITLE_BOLD = load(props, "font.portletTitleBold", sys.getName(), h + 1, SWT.BOLD);
        LOGIN_TITLE = load(props, "font.login.title", sys.getName(), h + 4, SWT.BOLD);
        LOGIN_SAFE_HEADER = load(props, "font.login.safeHeader", sys.getName(), h + 1, SWT.NORMAL);
    }

    private static Font load(Properties props, String key, String face, int height, int style) {
        String value = props.getProperty(key);
        if (value != null) {
            // The face is required; height and style are optional. "Arial,8" keeps the caller's
            // style, "Arial,8,bold" makes it bold, and any other third part makes it normal. A
            // height that is not a number throws NumberFormatException.
            String[] parts = value.split(",");
            face = parts[0].trim();
            if (parts.length > 1) {
                height = Integer.parseInt(parts[1].trim());
            }
            if (parts.length > 2) {
                style = "bold".equalsIgnoreCase(parts[2].trim()) ? SWT.BOLD : SWT.NORMAL;
            }
        }
        Font font = new Font(display, face, height, style);
        // Remembered under the property key so getBold can find it.
        fonts.put(key, font);
        return font;
    }

    /**
     * The bold form of the font loaded under the key; of the system font before loadFonts (the
     * screens' main methods).
     */
    public static synchronized Font getBold(String key) {
        Font bold = boldFonts.get(key);
        if (bold == null) {
            // Before loadFonts has stored a display, the default display is used.
            Display d = display != null ? display : Display.getDefault();
            Font font = fonts.containsKey(key) ? fonts.get(key) : d.getSystemFont();
            FontData fd = font.getFontData()[0];
            // Cached per key, so each bold font is made once; a key that load never saw maps to a
            // bold system font.
            bold = new Font(d, fd.getName(), fd.getHeight(), SWT.BOLD);
            boldFonts.put(key, bold);
        }
        return bold;
    }
}
