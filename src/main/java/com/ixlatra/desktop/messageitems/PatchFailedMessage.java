/*
 * Fills a MessageItem for a PatchFailedAlert with a CPText title and a body that takes the
 * application name, in the warning style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: applying an upgrade failed.
 */
public class PatchFailedMessage extends MessageItem {

    public PatchFailedMessage(Composite parent, PatchFailedAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.patchFailed.title");
    }

    @Override
    public String generateBody() {
        // Nothing is read from the alert; the text depends only on the key and the app name.
        return CPText.getString("alert.patchFailed.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.WARNING_STYLE;
    }
}
