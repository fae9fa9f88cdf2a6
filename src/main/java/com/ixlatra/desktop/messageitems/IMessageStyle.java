/*
 * Holds the two shared MessageItemStyle instances that the alert rows return. As interface fields
 * they are public, static and final, and each is created once.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.utils.MessageItemStyle;

import org.eclipse.swt.graphics.Color;

/**
 * The styles of the alert rows.
 */
public interface IMessageStyle {

    MessageItemStyle DEFAULT_STYLE = new MessageItemStyle(new Color(255, 252, 224), new Color(226, 214, 150),
            new Color(51, 51, 51));

    /**
     * Shares its third colour with DEFAULT_STYLE; only the first two differ.
     */
    MessageItemStyle WARNING_STYLE = new MessageItemStyle(new Color(255, 235, 232), new Color(222, 150, 140),
            new Color(51, 51, 51));
}
