/*
 * Each run asks the backup controller for the current status and compares it with the status saved
 * in the config, saving the config only when the two differ. It then makes the alert model hold
 * the one alert that matches the status (none for SAFE), removing the other kind. The model is
 * saved and its observers told only when the alert set actually changed. The UI gets a stats
 * summary only on a status change. Every exception is caught and logged, and the method returns
 * true on every path.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

/**
 * Runs every 15 minutes. Works out how long ago the last backup was (SAFE, WARNING or SEVERE),
 * stores the status in the config and keeps the matching alert in the alert model.
 */
public class BackupStatusCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(BackupStatusCheck.class.getName());

    /**
     * 1000 * 60 * 15 = 900000 ms; the product is computed in int and fits well within its range
     * before widening to long.
     */
    private static final long DELAY = 1000 * 60 * 15; // 15 minutes

    private final BackupController backup;
    private final CPService app;

    public BackupStatusCheck(BackupController backup, CPService app) {
        this.backup = backup;
        this.app = app;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        try {
            CPRule.BackupStatus newStatus = backup.determineCurrentBackupStatus();
            CPRule.BackupStatus oldStatus = app.getConfig().serviceBackup.backupStatus.get();
            // Enum constants compare by identity, so the config is written only on a real
            // transition.
            if (newStatus != oldStatus) {
                log.info("BackupStatus changed from " + oldStatus + " to " + newStatus);
                app.getConfig().serviceBackup.backupStatus.set(newStatus);
                app.saveConfig();
            }

            AlertModel alerts = app.getModel().getAlerts();
            boolean changed;
            // Read once and handed to whichever alert gets created in this run.
            long lastBackupTime = backup.getLastBackupTimestamp();
            if (newStatus == CPRule.BackupStatus.SEVERE) {
                changed = alerts.remove(BackupWarningAlert.GUID);
                // The && short-circuits, so a severe alert is added only when none with that GUID
                // exists; an existing one keeps its first timestamp. For example, a warning
                // present and no severe alert makes both steps return true.
                changed |= alerts.get(BackupSevereAlert.GUID) == null && alerts.add(new BackupSevereAlert(lastBackupTime));
            } else if (newStatus == CPRule.BackupStatus.WARNING) {
                changed = alerts.remove(BackupSevereAlert.GUID);
                changed |= alerts.get(BackupWarningAlert.GUID) == null && alerts.add(new BackupWarningAlert(lastBackupTime));
            } else {
                changed = alerts.remove(BackupWarningAlert.GUID);
                changed |= alerts.remove(BackupSevereAlert.GUID);
            }
            // changed is true when any remove or add above reported true, so a steady status costs
            // no save or notification.
            if (changed) {
                app.getModel().save();
                alerts.notifyObservers();
            }
            // The UI can be null here, so it is checked before the summary is sent.
            if (newStatus != oldStatus && app.getUI() != null) {
                app.getUI().sendBackupStatsSummary();
            }
        } catch (Throwable e) {
            // Catching Throwable keeps any failure inside this run from escaping performCheck.
            log.warn("Exception performing backup status check! " + e, e);
        }
        return true;
    }
}
