package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.Authorizer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * One-time refresh of the license after the upgrade: the license held in the model is asked for
 * again from the authority (a reauthorize), tracked by an upgrade flag named after this class.
 */
public class UpgradeM25License implements IUpgrade {

    private static final String NAME = UpgradeM25License.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public UpgradeM25License() {
    }

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = app.getModel().isUpgradeFlag(NAME);
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        app.getModel().addUpgradeFlag(NAME);
        app.getModel().save();
        Authorizer.reauthorize();
        log.info("DONE Applying " + NAME);
    }
}
