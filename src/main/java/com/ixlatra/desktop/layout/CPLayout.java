/*
 * Pixel constants shared by the layout builders, the MigLayout subclass and the message items.
 * Several values depend on the platform. SystemProperties.isOs is checked once, when the interface
 * initializes, so a value such as SPACING_TEXT stays fixed for the whole run: 2 on Macintosh and 6
 * elsewhere.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.LayoutData;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.graphics.Point;

/**
 * Some constants specifically for Lorbetec.
 */
public interface CPLayout {
    static interface Portlet {
        LayoutData.Margin MARGINS = new LayoutData.Margin(13, 9, 13, 13);
    }

    //@formatter:off
    public static final int MARGIN = 15;
    /**
     * Top margin for forms placed inside tabs. CPMigLayout.createFormInTabs uses it in place of
     * the regular top margin, giving 5 on Macintosh and 15 elsewhere.
     */
    public static final int MARGIN_TOP_TABS = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
    public static final int MAC_LABEL_INDENT = 4;
    public static final int SPACING_LABELS = 15;
    public static final int SPACING_TEXT = SystemProperties.isOs(Os.Macintosh) ? 2 : 6;
    public static final int SPACING_BUTTONS = SystemProperties.isOs(Os.Macintosh) ? 0 : 4;
    public static final int SPACING_STANDARD = 8;
    public static final int SPACING_SMALL = 2;
    public static final int MIN_NAME_WIDTH_IN_PIXELS = 50;
    public static final int MAX_NAME_WIDTH_IN_PIXELS = 140;
    public static final int NAME_WIDTH_IN_PIXELS = 137;
    public static final int NAME_WIDTH_IN_PIXELS_WIDER = 180;
    
    public static final Point WINDOW_SIZE = new Point(800, 610);
    
    public static final int LEFT_COLUMN_WIDTH = 200;
	public static final int LEFT_COLUMN_WIDTH_SMALL = 55;
    
    public static final int FORM_LABEL_Y_INDENT = SystemProperties.isOs(Os.Macintosh) ? 7 : 5;
    //@formatter:on
}
