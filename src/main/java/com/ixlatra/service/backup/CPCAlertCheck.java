package com.ixlatra.service.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.Collection;

/**
 * Runs every 5 minutes. Alerts that could not reach the authority while it was offline are kept in
 * the model; once logged in they are sent again (sendCPCAlert stores any that fail once more).
 */
public class CPCAlertCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(CPCAlertCheck.class.getName());

    private static final long DELAY = 1000 * 60 * 5; // 5 minutes

    private final CPService app;

    public CPCAlertCheck(CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        try {
            if (!app.getPeer().isCPCLoggedIn()) {
                return true;
            }
            Collection<IAlert> alerts = app.getModel().getAndClearCPCAlerts();
            if (!alerts.isEmpty()) {
                log.info("Sending " + alerts.size() + " stored alerts to CPC.");
                app.getModel().save();
                for (IAlert alert : alerts) {
                    app.getPeer().sendCPCAlert(alert);
                }
            }
        } catch (Throwable e) {
            log.warn("Exception performing CPC alert check! " + e, e);
        }
        return true;
    }
}
