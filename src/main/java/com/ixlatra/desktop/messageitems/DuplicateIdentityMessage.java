/*
 * Fills a MessageItem for a DuplicateIdentityAlert with a CPText title and a body that takes the
 * application name.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.DuplicateIdentityAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: another computer uses this computer's identity.
 */
public class DuplicateIdentityMessage extends MessageItem {

    public DuplicateIdentityMessage(Composite parent, DuplicateIdentityAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.duplicateIdentity.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.duplicateIdentity.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        // The warning style sets this row apart from the rows drawn in the default style.
        return IMessageStyle.WARNING_STYLE;
    }
}
