/*
 * Fills a MessageItem for an ApplyingPatchAlert with fixed text from CPText: a title key, and a
 * body key into which the application name is inserted. It uses the default row style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: an upgrade is being applied.
 */
public class ApplyingPatchMessage extends MessageItem {

    public ApplyingPatchMessage(Composite parent, ApplyingPatchAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.applyingPatch.title");
    }

    @Override
    public String generateBody() {
        // The app name is the only argument the body key gets; nothing is read from the alert.
        return CPText.getString("alert.applyingPatch.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
