/*
 * One-time upgrade step that turns on the backup status, warning and severe email settings for
 * clients that are not channel partners. Completion is stored as an upgrade flag, named after the
 * class, in the service model rather than read back from the email settings. Because of this the
 * step runs once even if those settings change afterwards.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Enables the backup status, warning and severe emails for non-pro clients.
 */
public class UpgradeM22BackupStatusEnabled implements IUpgrade {

    private static final String NAME = UpgradeM22BackupStatusEnabled.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public boolean isAlreadyApplied(CPService app) {
        final boolean proClient = app.getConfig().channelPartner.getValue();
        // Channel partners count as applied without the model being consulted.
        boolean applied = proClient;
        if (!applied) {
            final ServiceModel m = app.getModel();
            applied = m.isUpgradeFlag(NAME);
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        final boolean proClient = app.getConfig().channelPartner.getValue();
        if (!proClient) {
            // set the config flags 
            app.getConfig().serviceBackup.backupStatusEmailEnabled.setValue(true);
            app.getConfig().serviceBackup.warningEmailEnabled.setValue(true);
            app.getConfig().serviceBackup.severeEmailEnabled.setValue(true);
            // The config is saved first, then the flag is recorded and the model saved; both saves
            // are needed for the settings and the run-once marker to persist.
            app.getConfig().save();
            
            // upgrade flag to run only once
            app.getModel().addUpgradeFlag(NAME);
            app.getModel().save();
        }
    }

}
