/*
 * Runs each registered one-time upgrade against the service at startup, and saves the
 * configuration afterwards if any upgrade altered it. run takes a snapshot of the config date and
 * version, then registers upgrades into the shared static list. It asks each upgrade whether it is
 * already applied and runs it if not, then compares the snapshot with the current values. Failures
 * in either step are logged per upgrade, so later upgrades and the final save still happen.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class UpgradeManager {

    private static final Logger log = LoggerFactory.getLogger(UpgradeManager.class.getName());

    private static List<IUpgrade> upgrades = new ArrayList<IUpgrade>();

    // ******************************************************************************
    // * Config
    // ******************************************************************************

    private static void register() {
        upgrades.add(new UpgradeM25License());
    }

    // ******************************************************************************
    // * Methods
    // ******************************************************************************

    public static void run(CPService app) {
        if (log.isDebugEnabled())
            log.debug("Running UpgradeManager...");

        // Remember the config state so it can be saved if any upgrade changed it
        ServiceConfig conf = app.getConfig();
        Long origConfigDateMs = conf.configDateMs.getValue();
        long origConfigVersion = conf.getVersion();

        register();
        for (IUpgrade u : upgrades) {
            if (!isAlreadyApplied(u, app))
                run(u, app);
        }

        Long newConfigDateMs = conf.configDateMs.getValue();
        // A changed config date or a changed version both count as a modification; the boxed dates
        // are compared with LangUtils.equals rather than ==, which on Long would compare
        // references.
        if (!LangUtils.equals(origConfigDateMs, newConfigDateMs) || origConfigVersion != conf.getVersion()) {
            conf.save(true);
        }
    }

    private static boolean isAlreadyApplied(IUpgrade u, CPService app) {
        try {
            return u.isAlreadyApplied(app);
        } catch (Throwable e) {
            log.warn(e.getMessage(), e);
            return true; // skip an upgrade whose check failed
        }
    }

    private static void run(IUpgrade u, CPService app) {
        try {
            u.run(app);
        } catch (Throwable e) {
            log.warn(e.getMessage(), e);
        }
    }

}
