package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.renrilin.config.item.PatternListConfigItem;

import org.eclipse.swt.widgets.Shell;

/**
 * The wireless networks (by name) the backup must not use, as patterns.
 */
public class SettingsNetworkWirelessDialog extends SettingsPatternListDialog {

    public SettingsNetworkWirelessDialog(Shell parent) {
        super(parent, "Settings.Network.Wireless");
    }

    @Override
    protected PatternListConfigItem getItem(ServiceBackupConfig sbc) {
        return sbc.wirelessNetworksExcluded;
    }
}
