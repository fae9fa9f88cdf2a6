/*
 * Fills a MessageItem for a DownloadingPatchAlert with a CPText title and a body into which the
 * application name is inserted, shown in the default style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: an upgrade is being downloaded.
 */
public class DownloadingPatchMessage extends MessageItem {

    public DownloadingPatchMessage(Composite parent, DownloadingPatchAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.downloadingPatch.title");
    }

    @Override
    public String generateBody() {
        // The alert's data is not used; the text depends only on the key and the app name.
        return CPText.getString("alert.downloadingPatch.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
