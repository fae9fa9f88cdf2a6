/*
 * Fills a MessageItem for a SystemErrorAlert with a CPText title and a body that takes the
 * application name, in the warning style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: the service hit an error it cannot recover from.
 */
public class SystemErrorMessage extends MessageItem {

    public SystemErrorMessage(Composite parent, SystemErrorAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.systemError.title");
    }

    @Override
    public String generateBody() {
        // Nothing is read from the alert; the text depends only on the key and the app name.
        return CPText.getString("alert.systemError.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.WARNING_STYLE;
    }
}
