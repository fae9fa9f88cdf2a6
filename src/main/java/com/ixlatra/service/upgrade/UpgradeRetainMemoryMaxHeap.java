package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceJavaOptionUpdaterFactory;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

/**
 * isAlreadyApplied always returns false, so this runs at every upgrade and sets the -Xmx in
 * the options file back to the previously recorded size, restarting only when it changed the file.
 */
public class UpgradeRetainMemoryMaxHeap implements IUpgrade {

    private static final String NAME = UpgradeRetainMemoryMaxHeap.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public UpgradeRetainMemoryMaxHeap() {
    }

    @Override
    public boolean isAlreadyApplied(CPService app) {
        return false;
    }

    @Override
    public void run(CPService app) {
        try {

            // handle case do not know their previous default
            Integer oldSize = app.getMaxMemoryHeapSize();
            if (oldSize == null) {
                log.info(NAME
                        + ":: SKIP - Not retaining memory max heap we don't know their previous default.");
                return;
            }

            JavaOptionUpdater updater = ServiceJavaOptionUpdaterFactory.getJavaOptionUpdater(SystemProperties
                                                                                                             .getOs());
            updater.loadFile();
            String mx = updater.getOption("-Xmx");
            // Example: oldSize 768 with "-Xmx1024m" in the file gives currentSize 1024. The sizes
            // differ, so "768m" is written back.
            Integer currentSize = JavaOptionUpdater.getMemorySize(mx);

            if (!LangUtils.equals(currentSize, oldSize)) {
                // we need to retain the old value  
                String retainedSize = oldSize + "m";
                log.info(NAME + ":: Retain old value following upgrade (oldSize={}, newSize={}).",
                        retainedSize, mx);
                updater.setOption("-Xmx", retainedSize);
                updater.writeFile();
                // Keeps the service config in step with the options file so both report the same
                // heap.
                app.getConfig().javaMemoryHeapMax.setValue(retainedSize);
                app.getConfig().save();
                app.restart();
            } else {
                log.info(NAME + ":: SKIP - Already correct (oldSize={}, newSize={}).", oldSize,
                        currentSize);
            }
        } catch (Throwable e) {
            log.info(NAME + ":: Unable to increase memory max heap size.", e);
        }
    }

}
