/*
 * Maps the report checkboxes to the Twitter switches of the backup config. It sends the result
 * through a tweet-aware service call instead of the plain config update.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.service.CPText;
import com.renrilin.config.ConfigItem;

import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * Which backup reports are tweeted: warnings, severe warnings and a regular status report.
 * OK sends the change to the service.
 */
public class SettingsBackupTwitterDialog extends SettingsBackupReportsDialog {

    public SettingsBackupTwitterDialog(Shell parent) {
        super(parent, "Settings.Backup.Twitter");
    }

    @Override
    protected Map<String, ConfigItem<Boolean>> getItems(ServiceBackupConfig sbc) {
        return items(sbc.warningTwitterEnabled, sbc.severeTwitterEnabled, sbc.backupStatusTwitterEnabled);
    }

    @Override
    protected void send(ServiceConfig sc) {
        // Replaces the inherited send with the same loading state and the same reply path through
        // responseProxy, but two messages built with the app name go along with the config.
        submit.setLoading();
        Services.getInstance().updateConfigWithTweet(sc, getString("statusTweet", CPText.getAppName()), getString("followerTweet", CPText.getAppName()), responseProxy);
    }
}
