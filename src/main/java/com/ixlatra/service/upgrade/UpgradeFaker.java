/*
 * Simulates a software upgrade for testing: it copies a test jar from a sibling b42_desktop/conf
 * directory into b42_desktop/upgrade, creates a new folder there, tells the UI an upgrade is under
 * way, unzips the jar into that folder, waits ten seconds, then deletes the jar files in that
 * folder. Both paths are resolved against the process working directory. If the source jar or the
 * upgrade directory is missing there, run logs and returns. The steps run in a fixed order on the
 * calling thread, which stays blocked for the whole wait.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

public class UpgradeFaker {

    private final CPService app;
    private static final Logger log = LoggerFactory.getLogger(UpgradeFaker.class.getName());

    public UpgradeFaker(CPService app) {
        this.app = app;
    }

    public void run() {
        log.info("Running UpgradeFaker");
        File upgradeJarFile = new File("../b42_desktop/conf/1888888888888.jar");
        if (!upgradeJarFile.exists()) {
            log.warn("Can't find testing upgrade jar: " + upgradeJarFile.getAbsolutePath() + " Leaving UpgradeFaker.");
            return;
        }
        File upgradeDir = new File("../b42_desktop/upgrade");
        if (!upgradeDir.exists()) {
            log.error("Upgrade directory does not exist: " + upgradeDir.getAbsolutePath());
            return;
        }
        File newFolder = null;
        File copyFile = null;
        try {
            log.info("Copying jar file to the upgrade location: " + upgradeDir);
            copyFile = FileUtility.copyFile(upgradeJarFile, upgradeDir);
            // Appending the current millisecond time to the folder name gives each run a fresh
            // folder to extract into, instead of reusing one from an earlier run.
            newFolder = new File(upgradeDir.getAbsolutePath() + "/1888888888888." + System.currentTimeMillis() + "/");
            FileUtility.ensurePath(newFolder);
        } catch (IOException e) {
            e.printStackTrace();
            log.error("Unexpected exception unzipping file", e);
            return;
        }
        // The upgrading message goes out only once the copy above has succeeded.
        app.getUI().sendUpgradingMessage(PatchManager.getLatestVersion(app));
        try {
            log.info("Unzipping jar file to the upgrade location");
            // A failed unzip is only logged, and the wait and the jar deletion below still run
            // against the folder.
            FileUtility.unzip(copyFile, newFolder);
        } catch (IOException e) {
            e.printStackTrace();
            log.error("Unexpected exception unzipping file", e);
        } 
        try {
            log.info("Sleeping for 10 seconds");
            // An interrupt only ends the wait early; the method then goes on to the deletion step.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
        log.info("Deleting Jar files in " + newFolder.getAbsolutePath());
        // deleteFiles returns how many files matched the regex and were deleted; a count of zero
        // is only logged as a warning.
        if (0 == FileUtility.deleteFiles(newFolder, ".*\\.jar")) {
            log.warn("No jar files were deleted");
        }
        log.info("DONE! ");
    }
}
