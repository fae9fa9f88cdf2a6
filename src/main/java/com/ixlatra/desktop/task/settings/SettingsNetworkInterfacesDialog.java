package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.renrilin.config.item.PatternListConfigItem;

import org.eclipse.swt.widgets.Shell;

/**
 * The network interfaces (e.g. eth1, a VPN) the backup must not use, as patterns.
 */
public class SettingsNetworkInterfacesDialog extends SettingsPatternListDialog {

    public SettingsNetworkInterfacesDialog(Shell parent) {
        super(parent, "Settings.Network.Interfaces");
    }

    @Override
    protected PatternListConfigItem getItem(ServiceBackupConfig sbc) {
        return sbc.networkInterfacesExcluded;
    }
}
