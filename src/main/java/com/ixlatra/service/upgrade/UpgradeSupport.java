/*
 * Prepares ./upgrade/UpgradeUI/ with the libraries, native jniwrap files, language and config
 * properties and launch scripts that the upgrade UI uses, then makes the directory and its shell
 * scripts executable outside Windows. copyDependencies first empties the directory. It then copies
 * from source paths that differ between a development environment and an installed layout, and
 * finally calls chmod. It returns true on success and false when any Exception is thrown, so a
 * caller can tell whether setup completed.
 */
package com.ixlatra.service.upgrade;

import com.renrilin.io.FileUtility;
import com.renrilin.io.PatternFileFilter;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

public class UpgradeSupport {

    private static final Logger log = LoggerFactory.getLogger(UpgradeSupport.class.getName());
   
    public static boolean copyDependencies() {
        try {
            log.info("Copying upgrade ui files...");
            File upgradeUiDir = new File("./upgrade/UpgradeUI/");
            if (upgradeUiDir.exists()) {
                // Old entries are removed so files from an earlier setup do not remain beside the
                // new copies.
                File[] oldFiles = upgradeUiDir.listFiles();
                if (oldFiles != null && oldFiles.length > 0) {
                    for (File oldFile : oldFiles) {
                        oldFile.delete();
                    }
                }
                
            }

            // In a development environment the files come from sibling project folders and only
            // the org.eclipse.* jars of ./lib are taken, whereas an install copies every entry of
            // ./lib.
            if (SystemProperties.isDevEnv()) {
                FileUtility.copyFiles(upgradeUiDir, new File("./lib").listFiles(new PatternFileFilter("org\\.eclipse\\..*\\.jar").nameOnly().filesOnly()));
                FileUtility.copyFile(new File("../b42_desktop/com.ixlatra.desktop.jar"), upgradeUiDir);
                FileUtility.copyFiles(upgradeUiDir, new File("../c42_lib/").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
                // The OS code selects a platform subfolder of ../c42_lib/, so the native files for
                // the running OS are included as well as the common ones.
                FileUtility.copyFiles(upgradeUiDir, new File("../c42_lib/" + SystemProperties.getOs().getCode()).listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
                FileUtility.copyFile(new File("../b42_desktop/lang/txt.properties"), upgradeUiDir);
            } else {
                FileUtility.copyFiles(upgradeUiDir, new File("./lib/").listFiles());
                FileUtility.copyFiles(upgradeUiDir, new File("./").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
                FileUtility.copyFile(new File("./lang/txt.properties"), upgradeUiDir);
            }

            FileUtility.copyFile(new File("./conf/upgradeui.properties"), upgradeUiDir);
            FileUtility.copyFile(new File("./conf/upgradeui.log.properties"), upgradeUiDir);
            FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.sh").nameOnly().filesOnly()));
            FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.bat").nameOnly().filesOnly()));

            chmod(upgradeUiDir);

            return true;
        } catch (Exception e) {
            log.warn("UpgradeUI was not able to setup dependencies correctly.", e);
            return false;
        }
    }
    
    private static void chmod(File upgradeUiDir) {
        if (!SystemProperties.isOs(Os.Windows)) {
            log.info("Setting permissions for UpgradeUI directory...");
            // 0755 is octal: read, write and execute for the owner, read and execute for group and
            // others; each .sh script gets the same mode so it can be launched.
            PosixFileCommands.chmod(upgradeUiDir, 0755);
    
            log.info("Setting execute permissions for upgrade scripts...");
            File[] scripts = upgradeUiDir.listFiles(new PatternFileFilter(".*\\.sh").nameOnly().filesOnly());
            if (scripts != null && scripts.length > 0) {
                for (File script : scripts) {
                    log.info("Script: " + script);
                    PosixFileCommands.chmod(script, 0755);
                }
            }
        }
    }

    // ******************************************************************************
    // * Test Code
    // ******************************************************************************

    public static void main(String[] args) {
        File upgradeUiDir = new File(".");
        log.info("exists=" + upgradeUiDir.exists());
        chmod(new File("./upgrade/UpgradeUI/"));
    }

}
