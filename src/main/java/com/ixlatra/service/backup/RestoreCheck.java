package com.ixlatra.service.backup;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

/**
 * Runs once a minute while restores wait in the queue, so jobs whose resume time has come or whose
 * destination has connected get started.
 */
public class RestoreCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(RestoreCheck.class.getName());

    private static final long DELAY = Time.MINUTE;

    private final BackupController backup;

    public RestoreCheck(BackupController backup) {
        this.backup = backup;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        try {
            if (!backup.getApp().getModel().getRestoreQueue().isEmpty()) {
                backup.queueRestore();
            }
        } catch (Throwable e) {
            log.warn("Exception performing restore check! " + e, e);
        }
        return true;
    }
}
