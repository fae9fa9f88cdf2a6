/*
 * Carries a destinations tab and an optional computer guid to the main window, which receives this
 * action when it shows the destinations panel.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the destinations panel on a tab, or on the tab holding a computer.
 */
public class ShowDestinationsAction extends AbstractAction {

    private final DestinationsPanel.Tab tab;
    /**
     * Boxed so that it can stay null when the one-argument constructor is used.
     */
    private final Long guid;

    public ShowDestinationsAction(DestinationsPanel.Tab tab) {
        this(tab, null);
    }

    public ShowDestinationsAction(DestinationsPanel.Tab tab, Long guid) {
        this.tab = tab;
        this.guid = guid;
    }

    public DestinationsPanel.Tab getTab() {
        return tab;
    }

    public Long getGuid() {
        return guid;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showTask(DestinationsPanel.class, this);
    }
}
