/*
 * Runs the registered upgrades in order at startup and saves the service config once if any of
 * them changed its date or version. Each upgrade is first asked isAlreadyApplied and run only when
 * that returns false; failures in either step are logged and do not stop later upgrades.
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

    private static void register() {
        upgrades.add(new UpgradeRetainMemoryMaxHeap());
        upgrades.add(new Upgrade361NewRetentionPolicy());
        upgrades.add(new UpgradeM29CloudExcludes());
        upgrades.add(new UpgradeMemoryMaxHeap());
    }

    public static void run(CPService app) {
        if (log.isDebugEnabled()) {
            log.debug("Running UpgradeManager...");
        }
        ServiceConfig conf = app.getConfig();
        Long origConfigDateMs = conf.configDateMs.getValue();
        long origConfigVersion = conf.getVersion();
        // Registration order is execution order: the heap-retaining upgrade runs before the
        // others.
        register();
        for (IUpgrade u : upgrades) {
            if (!isAlreadyApplied(u, app)) {
                run(u, app);
            }
        }
        Long newConfigDateMs = conf.configDateMs.getValue();
        // A forced save happens only when configDateMs or the version differs from the values read
        // before the loop.
        if (!LangUtils.equals(origConfigDateMs, newConfigDateMs)
                || origConfigVersion != conf.getVersion()) {
            conf.save(true);
        }
    }

    private static boolean isAlreadyApplied(IUpgrade u, CPService app) {
        try {
            return u.isAlreadyApplied(app);
        } catch (Throwable e) {
            log.warn(e.getMessage(), e);
        }
        // A check that throws counts as applied, so a broken check skips its upgrade instead of
        // running it.
        return true;
    }

    private static void run(IUpgrade u, CPService app) {
        try {
            u.run(app);
        } catch (Throwable e) {
            log.warn(e.getMessage(), e);
        }
    }

}
