/*
 * Supplies a system-check watcher with the wait before the next reauthorization and the action to
 * run when it elapses. getDelay derives that wait from the service model's state. performCheck
 * calls Authorizer.reauthorize only when a model exists.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

/**
 * Periodically calls {@link Authorizer} to reauthorize.
 */
public class ReauthorizeCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(ReauthorizeCheck.class.getName());
    private static final long NO_PERMISSION_DELAY = 900000L; // 15 minutes
    private static final long NEED_MODEL_DELAY = 60000L; // 1 minute
    private final CPService app;

    public ReauthorizeCheck(final CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        final ServiceModel sm = app.getModel();
        if (sm != null) {
            // Starts from the app state's interval, and the steps below can only shorten it.
            // Anything under 86400000 ms (one day) is logged as non-default.
            long reauthorizeInterval = sm.getAppState().getReauthorizeInterval();
            if (reauthorizeInterval < 86400000L) {
                log.info("REAUTH::CHECK: Non-default interval, reauthorizeInterval=" + reauthorizeInterval);
            }
            final boolean reauthorize = sm.isAuthenticated() && !sm.isAuthorized();
            // Authenticated but not authorized caps the wait at one minute; for example, a one-day
            // interval of 86400000 becomes 60000 ms.
            if (reauthorize && reauthorizeInterval > NEED_MODEL_DELAY) {
                reauthorizeInterval = NEED_MODEL_DELAY;
                log.info("REAUTH::CHECK: authenticated but not authorized, need model, reauthorizeInterval=" + reauthorizeInterval);
            }
            // Only waits longer than 15 minutes are checked. Lacking the backup permission while
            // destinations are in use drops the wait to 900000 ms.
            if (reauthorizeInterval > NO_PERMISSION_DELAY) {
                final boolean noBackup = !sm.getLicense().isAuthorized(C42PermissionBackup.Backup.BACKUP);
                if (noBackup) {
                    final boolean hasDestinationsInUse = sm.getSocial().hasDestinationsInUse();
                    if (hasDestinationsInUse) {
                        reauthorizeInterval = NO_PERMISSION_DELAY;
                    }
                }
            }
            return reauthorizeInterval;
        }
        // Without a model there is no interval to read, so the 15-minute delay is used.
        final long reauthorizeInterval = NO_PERMISSION_DELAY;
        log.info("REAUTH::CHECK: No model, reauthorizeInterval=" + reauthorizeInterval);
        return reauthorizeInterval;
    }

    @Override
    public boolean performCheck() {
        final ServiceModel sm = app.getModel();
        if (sm != null) {
            Authorizer.reauthorize();
        }
        // Returns true whether or not reauthorize was called.
        return true;
    }
}
