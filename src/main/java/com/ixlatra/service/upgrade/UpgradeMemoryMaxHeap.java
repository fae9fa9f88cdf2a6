/*
 * One-time upgrade that raises the service's -Xmx from 512m to 1024m in the Java options file and
 * restarts the service. Completion is tracked by an upgrade flag named after the class in the
 * service model, which isAlreadyApplied reads.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceJavaOptionUpdaterFactory;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

public class UpgradeMemoryMaxHeap implements IUpgrade {

    private static final String NAME = UpgradeMemoryMaxHeap.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public UpgradeMemoryMaxHeap() {
    }

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = app.getModel().isUpgradeFlag(NAME);
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        try {

            // handle case do not know their previous default
            Integer oldSize = app.getMaxMemoryHeapSize();
            // No flag is set on this path, so the upgrade is checked again on the next start.
            if (oldSize == null) {
                log.info(NAME
                        + ":: SKIP - Not changing memory max heap we don't know their previous default.");
                return;
            }

            // set a flag so this code is not executed again for backwards compatibility
            app.getModel().addUpgradeFlag(NAME);
            // The flag is saved before the size check, so any installation with a known size, 512
            // or not, is handled only once.
            app.getModel().save();

            // handle case do not equal our previous default
            if (oldSize != 512) {
                // For example a recorded 768 stays 768m; only exactly 512 continues to the
                // rewrite.
                log.info(
                        NAME
                        + ":: SKIP - Not changing memory max heap as it was not our previous default. Leaving it as {}m.",
                        oldSize);
                return;
            }

            JavaOptionUpdater updater = ServiceJavaOptionUpdaterFactory.getJavaOptionUpdater(SystemProperties
                                                                                                             .getOs());
            updater.loadFile();

            String mx = "1024m";
            log.info(NAME + ":: Increase memory max heap size from " + oldSize + "m to " + mx
                    + ".");
            updater.setOption("-Xmx", mx);
            updater.writeFile();
            // The restart follows the file write, since -Xmx takes effect only when a new JVM
            // starts.
            app.restart();
        } catch (Throwable e) {
            log.info(NAME + ":: Unable to increase memory max heap size.", e);
        }
    }

}
