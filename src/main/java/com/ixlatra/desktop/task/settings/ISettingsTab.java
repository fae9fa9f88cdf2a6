package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.UserModel;

import java.util.Set;

/**
 * One tab of the settings panel. The panel reverts, validates and saves all tabs together.
 */
public interface ISettingsTab extends IModelObserver {

    boolean isModified();

    /**
     * True when saving would make backed up data unreachable, so the user is warned first.
     */
    boolean isBackupDataLost();

    void validate(Set<CPErrors.Error> errors);

    void save(SettingsPanel.Event.SettingsSubmitEvent event);

    /**
     * Back to the saved values.
     */
    void revert();

    /**
     * Clears the tab's messages after a save.
     */
    void reset();

    void setVisible(boolean visible);

    /**
     * The models a tab may watch; the updates do nothing unless the tab overrides them.
     */
    default void handleModelUpdate(ComputerModel model) {
    }

    default void handleModelUpdate(ConfigModel model) {
    }

    default void handleModelUpdate(LicenseModel model) {
    }

    default void handleModelUpdate(UserModel model) {
    }
}
