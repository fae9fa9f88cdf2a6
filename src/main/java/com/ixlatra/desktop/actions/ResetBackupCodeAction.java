package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.task.settings.SettingsBackupInboundDialog;

/**
 * Asks the service for a new backup code for this computer; the dialog hears the reply.
 */
public class ResetBackupCodeAction extends AbstractAction {

    private final SettingsBackupInboundDialog dialog;

    public ResetBackupCodeAction(SettingsBackupInboundDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Services.getInstance().sendResetBackupCode(dialog);
    }
}
