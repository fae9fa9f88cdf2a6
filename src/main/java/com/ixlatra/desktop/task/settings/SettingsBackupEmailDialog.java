package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.renrilin.config.ConfigItem;

import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * Which backup reports are e-mailed to the user: warnings, severe warnings and a regular status report.
 * OK sends the change to the service.
 */
public class SettingsBackupEmailDialog extends SettingsBackupReportsDialog {

    public SettingsBackupEmailDialog(Shell parent) {
        super(parent, "Settings.Backup.Email");
    }

    @Override
    protected Map<String, ConfigItem<Boolean>> getItems(ServiceBackupConfig sbc) {
        return items(sbc.warningEmailEnabled, sbc.severeEmailEnabled, sbc.backupStatusEmailEnabled);
    }
}
