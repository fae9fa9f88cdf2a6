/*
 * Has the main window show the settings panel, handing over this action whose getTab returns the
 * wanted tab.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the settings panel on a tab.
 */
public class ShowSettingsAction extends AbstractAction {

    private final SettingsPanel.Tabs tab;

    public ShowSettingsAction(SettingsPanel.Tabs tab) {
        this.tab = tab;
    }

    public SettingsPanel.Tabs getTab() {
        return tab;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showTask(SettingsPanel.class, this);
    }
}
