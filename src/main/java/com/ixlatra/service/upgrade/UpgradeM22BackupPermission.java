/*
 * Upgrade step that makes sure a License-typed license in the service model grants the backup
 * permission, adding it and saving the model when it is missing. isAlreadyApplied and run use the
 * same guards. With no model, no license, or a license of another ILicense type, nothing is
 * checked or changed, and the step reports applied.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Checks the license and adds the backup permission if it is missing.
 */
public class UpgradeM22BackupPermission implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM22BackupPermission.class.getName());
    private static final String NAME = UpgradeM22BackupPermission.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = true;
        ServiceModel model = app.getModel();
        if (model != null) {
            ILicense license = model.getLicense();
            // run casts to License in order to call addPermissions, so this check uses the same
            // type test to keep both methods working on the same cases.
            if (license != null && license instanceof License) {
                boolean hasBackup = license.isAuthorized(C42PermissionBackup.Backup.BACKUP);
                if (!hasBackup) {
                    // the license lacks the backup permission, so the upgrade is needed
                    applied = false;
                }
            }
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceModel model = app.getModel();
        if (model != null) {
            ILicense license = model.getLicense();
            if (license != null && license instanceof License) {
                License l = (License) license;
                // Change the permissions
                l.addPermissions(C42PermissionBackup.Backup.BACKUP);
                // Save the model
                model.save();
            }
        }
        log.info("DONE Applying " + NAME);
    }

}
