/*
 * Loads an optional properties file once per process and turns its entries into splash and theme
 * settings, each with a default. getInstance builds the single instance on its first call, from a
 * path relative to the working folder. A missing or unreadable file leaves the properties empty,
 * so every getter returns its default.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.swt.graphics.Color;

/**
 * Branding of the desktop, read from skin/skin.properties in the working folder when there is
 * one. Colours are "r,g,b".
 */
public class SkinProperties {

    private static final Logger log = LoggerFactory.getLogger(SkinProperties.class.getName());

    public static final String FILE_NAME = "skin/skin.properties";

    private static SkinProperties self;

    private final Properties props = new Properties();
    /**
     * True only when the file existed and loaded without an IOException.
     */
    private final boolean fileRead;

    /**
     * Synchronized, so concurrent first calls still build one instance; the file is read then and
     * later edits to it are not seen.
     */
    public static synchronized SkinProperties getInstance() {
        if (self == null) {
            self = new SkinProperties(new File(FILE_NAME));
        }
        return self;
    }

    private SkinProperties(File file) {
        boolean read = false;
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                props.load(in);
                read = true;
            } catch (IOException e) {
                log.warn("Unable to read " + file + ", " + e.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        this.fileRead = read;
    }

    public boolean isFileRead() {
        return fileRead;
    }

    public boolean includeSplashLogo() {
        // Boolean.parseBoolean ignores case, so any value other than "true" turns the logo off,
        // while a missing key means true.
        return Boolean.parseBoolean(props.getProperty("splash.includeLogo", "true"));
    }

    public Color getSplashFontColor() {
        return getColor("splash.fontColor", CPColor.SOFT_BLACK_TEXT);
    }

    public Color getThemeFontColor() {
        return getColor("theme.fontColor", CPColor.SOFT_BLACK_TEXT);
    }

    private Color getColor(String key, Color def) {
        String value = props.getProperty(key);
        if (value == null) {
            return def;
        }
        // Example: "200, 10,30" gives Color(200, 10, 30) because the parts are trimmed; a
        // non-number throws NumberFormatException and fewer than three parts throw
        // ArrayIndexOutOfBoundsException.
        String[] rgb = value.split(",");
        return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
    }
}
