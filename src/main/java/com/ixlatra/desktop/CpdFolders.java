/*
 * Decides where the desktop UI keeps its configuration and log files. init must run first. It
 * picks a data folder from three sources: a dev-only override, the platform library folder on
 * Windows and Mac, or the working directory elsewhere. It stores that folder as an absolute path
 * ending in a slash. getConfFile and getLogFile build file paths from it, create the directory,
 * and throw if init has not run. A user-name suffix is added to the file name whenever the
 * directory lies outside the user's home.
 */
package com.ixlatra.desktop;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.SystemOut;
import com.renrilin.os.CommonFolders;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;

/**
 * Ui folder information.
 * 
 */
public class CpdFolders {
    public static final String DEFAULT_LOG_PROPERTIES_FILENAME = "conf/ui.log.properties";

    private static final String CONF_DIR = "conf";
    private static final String LOG_DIR = "log";
    private static final String NAME = "ui";
    private static final String LOG_NAME = CpdFolders.class.getSimpleName() + ": ";

    /**
     * Absolute data folder ending in '/' once init has run; null before that.
     */
    private static String appData = null;

    // Set when the dev-only property c42.app.commonDataFolder supplies the data folder.
    private static boolean devCustom = false;

    public static void init() {
        // used ONLY in development environment
        if (SystemProperties.isDevEnv()) {
            final String path = SystemProperties.getOptional("c42.app.commonDataFolder");
            if (LangUtils.hasValue(path)) {
                CpdFolders.appData = path;
                devCustom = true;
            }
        }

        // Example: on Linux with no override, '.' run from /opt/app becomes /opt/app/ after
        // getAbsolutePath.
        if (appData == null) {
            if (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh)) {
                appData = CommonFolders.getLibrary(CPDesktop.getAppBaseName());
            } else {
                appData = ".";
            }
        }

        appData = getAbsolutePath(appData);
        SystemOut.info(CpdFolders.class, "init", LOG_NAME + "appData = " + appData);
    }

    /**
     * Throws a RuntimeException if init() has not set the data folder.
     * 
     * @return String - main ui configuration file
     */
    public static String getConfFile() {
        verifySetup();
        String dir;
        // On Mac without the dev override, the file sits directly in the data folder; otherwise it
        // goes in the conf/ subfolder.
        if (SystemProperties.isOs(Os.Macintosh) && !devCustom) {
            dir = appData;
        } else {
            dir = appData + CONF_DIR + "/";
        }
        String name = NAME;
        final String userHome = SystemProperties.getUserHome();
        // Example: for /opt/app/conf/ with home /home/u and user name u, the file is
        // ui_u.properties. A folder under /home/u gives plain ui.properties.
        if (!dir.startsWith(userHome)) {
            name += "_" + SystemProperties.getUserName();
        }
        final File file = new File(dir);
        FileUtility.mkdirs(file);

        return dir + name + ".properties";
    }

    /**
     * Throws a RuntimeException if init() has not set the data folder.
     * 
     * @return String - main ui log file
     */
    public static String getLogFile() {
        verifySetup();
        String dir;
        if (SystemProperties.isOs(Os.Macintosh) && !devCustom) {
            final String userHome = SystemProperties.getUserHome();
            // Mac logs go to the per-user Library/Logs folder named after the app base name,
            // whatever appData holds.
            dir = userHome + "/Library/Logs/" + CPDesktop.getAppBaseName() + "/";
        } else {
            dir = appData + LOG_DIR + "/";
        }
        String name = NAME;
        final String userHome = SystemProperties.getUserHome();
        if (!dir.startsWith(userHome)) {
            name += "_" + SystemProperties.getUserName();
        }
        final File file = new File(dir);
        FileUtility.mkdirs(file);

        return dir + name + ".log";
    }

    private static void verifySetup() {
        if (!LangUtils.hasValue(appData)) {
            throw new RuntimeException("CpdFolders.appData or name is not yet set.");
        }
    }

    /**
     * Prefers the canonical path, which resolves '.' and '..', and falls back to the absolute path
     * if that throws. The trailing '/' lets callers append names directly.
     */
    private static String getAbsolutePath(String path) {
        try {
            path = new File(path).getCanonicalPath();
        } catch (IOException e) {
            path = new File(path).getAbsolutePath();
        }
        
        if (!path.endsWith("/")) {
            path += "/";
        }
        
        return path;
    }
}
