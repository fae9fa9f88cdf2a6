/*
 * Loads PNG images from the classpath by name and caches every result, including null for a name
 * with no resource, so each name is looked up only once. The other methods only build names for
 * getImage, e.g. a button skin from four suffixed names.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.ImageSkin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The desktop's images, read once by name from images/<name>.png on the classpath. Null when there
 * is no such image.
 */
public class CPImage {

    private static final Logger log = LoggerFactory.getLogger(CPImage.class.getName());

    public static final String ROUNDED_DS_TOP_LEFT = "rounded_ds_top_left";
    public static final String ROUNDED_DS_TOP = "rounded_ds_top";

    private static final Map<String, Image> images = new HashMap<String, Image>();

    public static synchronized Image getImage(String name) {
        if (images.containsKey(name)) {
            // A cached null is returned too, so a missing image is not searched for again.
            return images.get(name);
        }
        Image image = null;
        InputStream in = CPImage.class.getResourceAsStream("/images/" + name + ".png");
        if (in != null) {
            try {
                // The current thread's display is preferred, with the default display used off the
                // UI thread.
                image = new Image(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault(), in);
            } finally {
                // The stream is closed whether or not the Image constructor succeeds; if the
                // constructor fails, the exception propagates and nothing is cached for the name.
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        } else {
            log.debug("No image " + name);
        }
        images.put(name, image);
        return image;
    }

    /**
     * The window icons, small to large.
     */
    public static Image[] getApplicationImages() {
        // A missing size becomes a null element in the array.
        return new Image[] { getImage("app_16"), getImage("app_32"), getImage("app_48") };
    }

    public static Image getSplashImage(boolean plus) {
        return getImage(plus ? "splash_plus" : "splash");
    }

    public static Image getConnectedImage(boolean connected) {
        return getImage(connected ? "icon_connected" : "icon_disconnected");
    }

    /**
     * The images <name>, <name>_hover, <name>_down and <name>_disabled of a button.
     */
    public static ImageSkin.ButtonSkin getButtonSkin(String name) {
        // A missing state image comes back as a null entry.
        return new ImageSkin.ButtonSkin(getImage(name), getImage(name + "_hover"), getImage(name + "_down"),
                getImage(name + "_disabled"));
    }
}
