/*
 * Keeps the fill, border and text colours of one alert row, fixed at construction; the getters
 * return the same Color objects it was given and nothing here disposes them.
 */
package com.ixlatra.desktop.utils;

import org.eclipse.swt.graphics.Color;

/**
 * Colours of an alert row (MessageItem): its fill, border and text.
 */
public class MessageItemStyle {

    private final Color fillColor;
    private final Color borderColor;
    private final Color textColor;

    public MessageItemStyle(Color fillColor, Color borderColor, Color textColor) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public Color getTextColor() {
        return textColor;
    }
}
