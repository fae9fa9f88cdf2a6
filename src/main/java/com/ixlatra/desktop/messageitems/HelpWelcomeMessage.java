/*
 * Fills a MessageItem for a HelpWelcomeAlert in the default style. The flag given at construction
 * picks between two body keys.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: welcome help, in its business wording for non-consumer installs.
 */
public class HelpWelcomeMessage extends MessageItem {

    private final boolean business;

    public HelpWelcomeMessage(Composite parent, HelpWelcomeAlert alert, boolean business) {
        super(parent, SWT.NONE, alert);
        this.business = business;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.helpWelcome.title");
    }

    @Override
    public String generateBody() {
        // business picks the key; either one gets the app name as its only parameter.
        return CPText.getString(business ? "alert.helpWelcome.business.message" : "alert.helpWelcome.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
