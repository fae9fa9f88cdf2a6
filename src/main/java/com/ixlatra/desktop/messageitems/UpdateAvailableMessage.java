/*
 * Alert row with a download button. The body shows the app name and the version the alert offers.
 * The button passes the alert's URL to Program.launch, which opens it with the program the system
 * associates with it.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.service.CPText;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: a newer version can be downloaded.
 */
public class UpdateAvailableMessage extends SingleButtonMessage {

    private final UpdateAvailableAlert alert;

    public UpdateAvailableMessage(Composite parent, UpdateAvailableAlert alert) {
        super(parent, alert, "button.download");
        this.alert = alert;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.updateAvailable.title");
    }

    @Override
    public String generateBody() {
        // The app name and the available version fill the first two parameters of the key, in that
        // order.
        return CPText.getString("alert.updateAvailable.message", CPText.getAppName(), alert.getAvailableVersion());
    }

    @Override
    protected void buttonSelected() {
        Program.launch(alert.getUrl());
    }
}
