package com.ixlatra.desktop.utils;

import org.eclipse.swt.graphics.Color;

/**
 * The colours of the desktop. SWT colours without a device need no display and no disposing.
 */
public interface CPColor {

    interface _CommonColor {
        Color WHITE = new Color(255, 255, 255);
        Color BLACK = new Color(0, 0, 0);
    }

    Color BACKGROUND = new Color(238, 240, 243);
    Color MAC_SETTINGS_BACKGROUND = new Color(232, 232, 232);
    Color FADED_TEXT = new Color(128, 128, 128);
    Color SOFT_BLACK_TEXT = new Color(51, 51, 51);
    Color HARD_BLACK_TEXT = new Color(0, 0, 0);
    Color ERROR_TEXT = new Color(204, 0, 0);
    Color PORTLET_BORDER = new Color(200, 204, 210);
    Color PORTLET_TITLE = new Color(60, 70, 85);
    Color BACKUP_SET_PORTLET_BACKGROUND = new Color(246, 247, 249);
    Color BACKUP_SET_PORTLET_BORDER = new Color(180, 188, 200);
}
