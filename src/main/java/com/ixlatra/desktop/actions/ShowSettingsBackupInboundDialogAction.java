/*
 * Opens a new inbound backup settings dialog over the main window's shell each time it runs.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsBackupInboundDialog;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Opens the settings of backups from other computers.
 */
public class ShowSettingsBackupInboundDialogAction extends AbstractAction {

    @Override
    public void run() {
        SettingsBackupInboundDialog dlg = new SettingsBackupInboundDialog(MainWindow.getInstance().getShell());
        dlg.open();
    }
}
