package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.os.CommonFolders;
import com.renrilin.utils.LangUtils;

import java.io.File;

/**
 * Non-static factory for calculating important CP filesystem paths.
 *
 */
public abstract class CpsFolders extends CommonFolders {

    private static final Logger log = LoggerFactory.getLogger(CpsFolders.class.getName());

    /**
     * Set by init. Getters that call verifySetup throw a RuntimeException until then.
     */
    private static ServiceConfig config = null;

    /**
     * After init this always ends with "/", so file names can be appended directly.
     */
    private static String confPath = null;

    /**
     * Stores the config and creates the conf directory if it is missing. If mkdirs fails, a
     * RuntimeException is thrown and the service cannot continue.
     */
    public static void init(ServiceConfig conf) {
        config = conf;
        confPath = config.getConfPath();
        if (!confPath.endsWith("/")) {
            confPath += "/";
        }

        // test if confPath directory already exists
        File confPathFile = new File(confPath);
        if (!confPathFile.exists()) {
            boolean success = FileUtility.mkdirs(confPathFile);
            if (!success) {
                throw new RuntimeException("Unable to make conf directory. " + confPath);
            }
            SystemOut.info(CpsFolders.class, "init", "CpsFolders mkdir successfull. confPath=" + confPath);
        }
    }

    /**
     * Returns the configured path as it is, without the trailing slash that confPath gets.
     */
    public static String getCommonData() {
        return config.getConfPath();
    }

    private static void verifySetup() {
        if (config == null || !LangUtils.hasValue(confPath)) {
            RuntimeException e = new RuntimeException("CpsFolders.config is not yet set.");
            throw e;
        }
    }

    public static String getConfFile() {
        verifySetup();
        return config.getConfigXmlFile().getAbsolutePath();
    }

    public static String getModelFile() {
        verifySetup();
        return confPath + config.getConfigId() + ".model";
    }

    public static String getLoginKeyFile() {
        verifySetup();
        return confPath + config.getConfigId() + ".login";
    }

    /**
     * Built from the installed conf path, not from confPath.
     */
    public static String getProvidedSecurityKeyFile() {
        return config.getInstalledConfPath() + "/import_key";
    }

    public static String getFileCopierFile() {
        verifySetup();
        return confPath + config.getConfigId() + ".copier";
    }

    public static String getVssShadowFile() {
        verifySetup();
        return confPath + "shadows";
    }

    /**
     * Starts from the platform default log folder and overrides it with the directory part of the
     * service log pattern, e.g. pattern "logs/service.log" gives "logs". A pattern with no "/"
     * keeps the default.
     */
    public static String getLogFolder() {
        String defaultLocation = FileUtility.fixSeparators(new File("log").getAbsolutePath());
        String logPath = CommonFolders.getLogFolder(CPService.getAppBaseName(), defaultLocation);
        FileHandlerParams appLog = config.serviceLog.getValue();

        if (appLog != null) {
            String pattern = appLog.getPattern();
            // normalize separators so the folder can be cut at the last '/'
            pattern = FileUtility.fixSeparators(pattern);
            if (LangUtils.hasValue(pattern) && pattern.lastIndexOf('/') >= 0) {
                logPath = pattern.substring(0, pattern.lastIndexOf('/'));
            }
        }
        return logPath;
    }

    /**
     * Picks a writable default restore folder.
     *
     * @param userHome
     *        the user's home directory
     * @param desktopFolder
     *        the preferred desktop folder
     * @return folder that is suitable for writing to
     */
    public static String getDefaultRestoreFolder(String userHome, String desktopFolder) {
        // first preference is desktop

        if (testDefaultRestoreFolder(desktopFolder)) {
            return desktopFolder;
        }

        // next option, localized desktop folder name
        desktopFolder = userHome + "/" + CPText.getString("RestorePanel.locationSelection.desktop");
        if (testDefaultRestoreFolder(desktopFolder)) {
            return desktopFolder;
        }

        //next option "Desktop" folder capitalized
        desktopFolder = userHome + "/" + "Desktop";
        if (testDefaultRestoreFolder(desktopFolder)) {
            return desktopFolder;
        }

        // next option, user's home directory
        desktopFolder = userHome;
        // The home directory is tried only after both desktop variants fail.
        if (testDefaultRestoreFolder(desktopFolder)) {
            return desktopFolder;
        }

        // last option, confPath
        desktopFolder = getCommonData();
        return desktopFolder;
    }

    /**
     * Utility method for getDefaultRestoreFolder()
     * @param folder
     *        folder to be tested
     * @return true if the folder exists and is writable
     */
    private static boolean testDefaultRestoreFolder(String folder) {
        // A null or empty folder name is rejected before any file check.
        if (!LangUtils.hasValue(folder)) {
            return false;
        }

        File f = new File(folder);

        // file must exist
        if (!f.exists()) {
            log.debug("Unable to use folder as default restore folder, file doesn't exist. folder=" + f);
            return false;
        }

        // file must be writable
        try {
            // Writability is checked with a real write test. Any Throwable from the test counts as
            // not writable.
            WriteAccessTest writeTest = new WriteAccessTest(f.getAbsolutePath());
            writeTest.performTest();

            log.debug("Using folder as default restore folder. folder=" + f);
            return true;
        } catch (Throwable e) {
            log.debug("Unable to use folder as default restore folder, not writable. folder=" + f);
            return false;
        }
    }
}
