/*
 * Fills a MessageItem for a RealtimeWatcherAlert with a CPText title and a body that takes the
 * application name. It uses the warning style rather than the default one.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: the real-time file watcher is not working, changes are found by scans only.
 */
public class RealtimeWatcherMessage extends MessageItem {

    public RealtimeWatcherMessage(Composite parent, RealtimeWatcherAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.realtimeWatcher.title");
    }

    @Override
    public String generateBody() {
        // Nothing is read from the alert; the text depends only on the key and the app name.
        return CPText.getString("alert.realtimeWatcher.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.WARNING_STYLE;
    }
}
