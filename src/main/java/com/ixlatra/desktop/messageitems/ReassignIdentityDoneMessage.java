/*
 * Fills a MessageItem for a ReassignIdentityDoneAlert with a CPText title and a body that takes
 * the application name, in the default style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: this computer took over the identity of a former one.
 */
public class ReassignIdentityDoneMessage extends MessageItem {

    public ReassignIdentityDoneMessage(Composite parent, ReassignIdentityDoneAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.reassignIdentityDone.title");
    }

    @Override
    public String generateBody() {
        // Nothing is read from the alert; the text depends only on the key and the app name.
        return CPText.getString("alert.reassignIdentityDone.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
