/*
 * Each minute the battery rule is evaluated and compared with the schedule's battery-blocked flag.
 * Only on a difference is the flag updated, the backup selector woken with PauseBackup and a stats
 * summary sent to the UI. Exceptions are logged and true is returned.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.renrilin.backup.WakeupCode;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

/**
 * Runs once a minute. Backup is blocked while the computer runs on battery with less charge than
 * the configured minimum percent.
 */
public class BatteryCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(BatteryCheck.class.getName());

    private static final long DELAY = Time.MINUTE;

    private final CPService app;

    public BatteryCheck(CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        try {
            Integer minimum = app.getConfig().serviceBackup.minimumBatteryPercent.getValue();
            CPNative nativeHelper = app.getNativeHelper();
            // A null or zero minimum switches the rule off, and the charge is read only while on
            // battery. With a minimum of 20, a charge of 15 blocks but 20 does not, since the test
            // is strict.
            boolean blocked = minimum != null && minimum.intValue() > 0 && nativeHelper.isRunningOnBattery()
                    && nativeHelper.getBatteryCharge() < minimum.intValue();
            BackupController backup = app.getBackupController();
            // Comparing with the schedule's flag means logging, wakeup and the UI message happen
            // only on transitions.
            if (blocked != backup.getSchedule().isBatteryBlocked()) {
                log.info("Battery blocked changed to " + blocked + ", minimumBatteryPercent=" + minimum);
                backup.getSchedule().setBatteryBlocked(blocked);
                backup.wakeupSelector(WakeupCode.PauseBackup);
                app.getUI().sendBackupStatsSummary();
            }
        } catch (Throwable e) {
            log.warn("Exception performing battery check! " + e, e);
        }
        return true;
    }
}
