/*
 * Moves the UI configuration file from its earlier location to the one CpdFolders now reports. The
 * earlier location is conf/my.ui.properties when that file exists and is writable; otherwise it is
 * my.ui.properties in the platform library folder for the app. moveConfigFile does nothing in the
 * development environment or when the old file is absent. Otherwise it renames the old file to
 * CpdFolders.getConfFile(), so CpdFolders.init must already have run.
 */
package com.ixlatra.desktop;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.SystemOut;
import com.renrilin.os.CommonFolders;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * Ui folder information.
 * 
 */
@Deprecated
public class CpdFoldersDeprecated {
    private static final String MY_PROPERTIES_PREFIX = "my.";
    private static final String INSTALLED_CONF_PATH = "conf";
    private static final String NAME = "ui";

    private CpdFoldersDeprecated() {
    }

    public String getConfFile() {
        String confPath;
        // The installed conf copy is used only if it is both present and writable. A read-only or
        // missing one sends the lookup to the library folder.
        if (isConfExistsAndWritable()) {
            confPath = INSTALLED_CONF_PATH;
        } else {
            confPath = CommonFolders.getLibrary(CPDesktop.getAppBaseName());
        }
        confPath = FileUtility.fixSeparators(confPath);

        return confPath + "/" + MY_PROPERTIES_PREFIX + NAME + ".properties";
    }

    private boolean isConfExistsAndWritable() {
        String filename = INSTALLED_CONF_PATH + "/" + MY_PROPERTIES_PREFIX + NAME + ".properties";
        File myPropsFile = new File(filename);
        return myPropsFile.exists() && myPropsFile.canWrite();
    }

    public static void moveConfigFile() {
        if (SystemProperties.isDevEnv()) {
            return;
        }

        CpdFoldersDeprecated oldFolders = new CpdFoldersDeprecated();

        File confFile = new File(oldFolders.getConfFile());
        if (!confFile.exists()) {
            SystemOut.info(CpdFoldersDeprecated.class, "moveConfigFile", "CpdFoldersMigrate is not necessary. "
                    + confFile + " file does not exists.");
            return;
        }

        moveFile(oldFolders.getConfFile(), CpdFolders.getConfFile());
    }

    private static void moveFile(String oldFileStr, String newFileStr) {
        File oldFile = new File(oldFileStr).getAbsoluteFile();
        File newFile = new File(newFileStr).getAbsoluteFile();

        // Both paths were made absolute first, so a relative and an absolute name for the same
        // place compare equal, and nothing is moved.
        if (oldFile.equals(newFile)) {
            // same file
            return;
        }

        if (!oldFile.exists()) {
            // nothing to migrate
            return;
        }

        boolean success = false;
        try {
            // renameTo reports most failures by returning false rather than throwing, so both
            // outcomes are logged. On failure the old file stays where it was.
            success = oldFile.renameTo(newFile);
            if (success) {
                SystemOut.info(CpdFoldersDeprecated.class, "moveFile", "CpdFoldersMigrate: MOVED " + oldFile + " TO "
                        + newFile);
            } else {
                SystemOut.warning(CpdFoldersDeprecated.class, "moveFile", "CpdFoldersMigrate: Unable to move "
                        + oldFile + " TO " + newFile);
            }
        } catch (Throwable e) {
            SystemOut.warning(CpdFoldersDeprecated.class, "moveFile", "CpdFoldersMigrate: Unable to move " + oldFile
                    + " TO " + newFile, e);
        }
    }
}
