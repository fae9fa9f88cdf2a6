/*
 * Opens the settings on the backup tab through the parent action's run, then selects the given
 * backup set there.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the backup tab of the settings with one backup set selected.
 */
public class ShowSettingsBackupSetAction extends ShowSettingsAction {

    private final long backupSetId;

    public ShowSettingsBackupSetAction(long backupSetId) {
        super(SettingsPanel.Tabs.BACKUP);
        this.backupSetId = backupSetId;
    }

    @Override
    public void run() {
        super.run();
        SettingsPanel panel = MainWindow.getInstance().getSettingsPanel();
        // With no panel, or a hidden one, the id is dropped and nothing is selected.
        if (panel != null && panel.isVisible()) {
            panel.selectBackupSet(backupSetId);
        }
    }
}
