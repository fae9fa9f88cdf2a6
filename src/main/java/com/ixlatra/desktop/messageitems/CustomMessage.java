/*
 * Shows an alert row whose title and body are taken as they are from the CustomAlert, not from
 * text keys, in the default style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row with the title and text the alert carries.
 */
public class CustomMessage extends MessageItem {

    /**
     * Read by generateTitle and generateBody each time they run.
     */
    private final CustomAlert alert;

    public CustomMessage(Composite parent, CustomAlert alert) {
        super(parent, SWT.NONE, alert);
        this.alert = alert;
    }

    @Override
    public String generateTitle() {
        return alert.getTitle();
    }

    @Override
    public String generateBody() {
        return alert.getMessage();
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
