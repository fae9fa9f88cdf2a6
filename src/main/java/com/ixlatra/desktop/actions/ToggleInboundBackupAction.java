package com.ixlatra.desktop.actions;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ConfigModel;

/**
 * Turns backups from other computers to this one on or off.
 */
public class ToggleInboundBackupAction extends AbstractAction {

    @Override
    public void run() {
        ServiceConfig config = ConfigModel.getInstance().getConfigClone();
        config.servicePeer.listenForBackup.setValue(!config.servicePeer.listenForBackup.getValue());
        Services.getInstance().updateConfig(config, this);
    }
}
