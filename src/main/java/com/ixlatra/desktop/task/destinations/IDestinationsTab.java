package com.ixlatra.desktop.task.destinations;

/**
 * One tab of the destinations panel.
 */
public interface IDestinationsTab {

    boolean hasComputer(long guid);

    /**
     * Selects the computer; 0 selects the tab's default, if any.
     */
    void selectComputer(long guid);

    /**
     * False while the tab holds unsaved changes it first warns about.
     */
    boolean hide();
}
