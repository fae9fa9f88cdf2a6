/*
 * Alert row with one button that opens a ReassignIdentityDialog; the title and body come from
 * CPText, the body with the app name.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.desktop.view.ReassignIdentityDialog;
import com.ixlatra.service.CPText;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: this computer can take over the identity (and backups) of a former computer.
 */
public class ReassignIdentityMessage extends SingleButtonMessage {

    public ReassignIdentityMessage(Composite parent, ReassignIdentityAlert alert) {
        super(parent, alert, "button.reassign");
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.reassignIdentity.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.reassignIdentity.message", CPText.getAppName());
    }

    @Override
    protected void buttonSelected() {
        // The dialog is opened on this row's shell, so it belongs to the window that shows the
        // row.
        new ReassignIdentityDialog(getShell()).open();
    }
}
