/*
 * Has the main window show the backup panel, passing this action along as the request.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the backup panel.
 */
public class ShowBackupAction extends AbstractAction {

    @Override
    public void run() {
        MainWindow.getInstance().showTask(BackupPanel.class, this);
    }
}
