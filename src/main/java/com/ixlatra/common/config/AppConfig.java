package com.ixlatra.common.config;

import com.renrilin.config.AConfigFile;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.SystemOut;
import com.renrilin.os.CommonFolders;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * Layers default, partner, custom and per-user ("my.") XML files, each read on top of the previous
 * one in that order.
 */
public abstract class AppConfig extends AConfigFile {
    private static final long serialVersionUID = -3886253732423236027L;

    /** Prefix prepended to get the installed copy of default config values */
    private static final String DEFAULT_PREFIX = "default.";

    /** Prefix prepended to get the installed copy of partner config values */
    private static final String PARTNER_PREFIX = "partner.";

    /** Prefix prepended to get the file of user customized overrides */
    private static final String MY_PREFIX = "my.";

    public static final String XML = ".xml";
    private static final String INSTALLED_CONF_DIR = "conf";

    private File defaultConfigXmlFile;
    private final String confPath;

    @ConfigId("disableModelPersistence")
    @ConfigDev
    public ConfigItem<Boolean> disableModelPersistence = new ConfigItem<Boolean>(false);

    /**
     * With this constructor, confPath, the custom file and the my. file are all left unset.
     */
    public AppConfig(String logId) {
        super(logId);
        confPath = null;
    }

    /**
     * Set up the configuration using the specified custom config file,
     * application name, and log ID.
     * The installed app config file will be used when no custom config file is given.
     *
     * @param configXmlFile Path to custom configuration file for app, may be null.
     * @param appBaseName Name of application.
     * @param logId Identifier for this config's log
     */
    public AppConfig(File configXmlFile, String appBaseName, String logId) {
        super(logId);
        // With no custom file given, the installed conf/<configId>.xml is used, so load reads it
        // again as the custom layer.
        defaultConfigXmlFile = (configXmlFile != null) ? configXmlFile.getAbsoluteFile() : this.getAppConfig();

        String conf = INSTALLED_CONF_DIR;
        // Windows and Mac keep conf under the common data folder. Elsewhere a set
        // c42.app.commonDataFolder replaces the relative conf path as is, with no conf suffix
        // appended.
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh)) {
            conf = CommonFolders.getCommonData(appBaseName) + "/" + INSTALLED_CONF_DIR;
        } else {
            String path = SystemProperties.getOptional("c42.app.commonDataFolder");
            if (LangUtils.hasValue(path)) {
                conf = path;
            }
        }
        // Drops one trailing slash so that confPath + "/" below does not double it, e.g. "/data/"
        // becomes "/data".
        if (conf.endsWith("/")) {
            conf = conf.substring(0, conf.length() - 1);
        }
        confPath = FileUtility.fixSeparators(conf);

        // The customer file lives in the conf path
        File file = getAppConfig();
        // Per-user overrides, e.g. installed conf/app.xml gives <confPath>/my.app.xml.
        String filename = MY_PREFIX + file.getName();
        File myConfigFile = new File(confPath + "/" + filename);
        setConfigXmlFile(myConfigFile);
    }

    /**
     * Returns true only when the my. file exists and fails to parse. Failures in other layers are
     * logged and dumped but not returned. Throws only when the default file is missing.
     */
    public boolean load(String appBaseName) throws Exception {
        boolean errorLoadingMyConfig = false;

        File myConfigFile = getConfigXmlFile();

        ConfigProperties props = new ConfigProperties().setSystemProperties(true);

        // Post-processing stays off for the first three layers and is enabled only when the final
        // my. layer is read.
        props.setApplyPost(false);

        // MUST ALWAYS find the default first, cannot fail this step!
        File defaultConfigFile = getDefaultConfig();
        if (!defaultConfigFile.exists()) {
            throw new Exception("DEFAULT CONFIG FILE MISSING! defaultConfigFile=" + defaultConfigFile);
        }
        SystemOut.info(getClass(), "load", "  Loading from default: " + defaultConfigFile);
        try {
            this.fromXml(defaultConfigFile, props);
            // Runs only when the default layer parsed without throwing.
            fromXmlPostDefault();
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception reading default config xml! - defaultConfigFile=" + defaultConfigFile + ", " + e, e);
            SystemOut.warning(getClass(), "load", d.getMessage(), d);
            d.printStackTrace();
            this.dumpConfig(defaultConfigFile);
        }

        // Partner properties are optional
        File partnerConfigFile = getPartnerConfig();
        if (partnerConfigFile.exists()) {
            SystemOut.info(getClass(), "load", "  Loading from partner: " + partnerConfigFile);
            try {
                this.fromXml(partnerConfigFile, props);
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception reading partner config xml! - partnerConfigFile=" + partnerConfigFile + ", " + e, e);
                SystemOut.warning(getClass(), "load", d.getMessage(), d);
                d.printStackTrace();
                this.dumpConfig(partnerConfigFile);
            }
        }

        // Custom config file
        if (defaultConfigXmlFile != null && defaultConfigXmlFile.exists()) {
            SystemOut.info(getClass(), "load", "  Loading from custom: " + defaultConfigXmlFile);
            try {
                this.fromXml(defaultConfigXmlFile, props);
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception reading custom config xml! - defaultConfigXmlFile=" + defaultConfigXmlFile + ", " + e, e);
                SystemOut.warning(getClass(), "load", d.getMessage(), d);
                d.printStackTrace();
                this.dumpConfig(defaultConfigXmlFile);
            }
        }

        // Report whether the customer props file failed to load
        if (myConfigFile.exists()) {
            SystemOut.info(getClass(), "load", "  Loading from my xml file=" + myConfigFile);
            try {
                props.setApplyPost(true);
                // No file argument here, so this reads the config's own file, which the
                // constructor set to the my. file.
                this.fromXml(props);
            } catch (Throwable e) {
                errorLoadingMyConfig = true;
                DebugException d = new DebugException("Exception reading my config xml! - myConfigFile=" + myConfigFile + ", " + e, e);
                SystemOut.warning(getClass(), "load", d.getMessage(), d);
                d.printStackTrace();
                this.dumpConfig(myConfigFile);
            }
        }

        return errorLoadingMyConfig;
    }

    /**
     * Prints the raw file to stdout to help diagnose a parse failure. Read errors here are only
     * printed.
     */
    private void dumpConfig(File file) {
        try {
            byte[] bytes = FileUtility.readBytes(file.getPath());
            System.out.println("XML FILE CONTENTS: " + file + " -----------\n" + (new String(bytes)) + "\n-----------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getConfPath() {
        return confPath;
    }

    /**
     * @return the absolute path of the installed conf directory
     */
    public String getInstalledConfPath() {
        // Resolved against the working directory, as getAppConfig is.
        return (new File(INSTALLED_CONF_DIR)).getAbsolutePath();
    }


    private final File getAppConfig() {
        return (new File(INSTALLED_CONF_DIR + "/" + getConfigId() + XML).getAbsoluteFile());
    }

    public final File getDefaultConfig() {
        // Same name with the prefix added, e.g. conf/app.xml becomes conf/default.app.xml.
        return new File(FileUtility.prepend(getAppConfig(), DEFAULT_PREFIX));
    }

    private final File getPartnerConfig() {
        return new File(FileUtility.prepend(getAppConfig(), PARTNER_PREFIX));
    }

    /**
     * Overridden to prevent saving the config during unit tests or when persistence is disabled.
     * @see com.renrilin.config.AConfigFile#save()
     */
    @Override
    public void save() {
        // Discriminate between tests and running code so we don't overwrite the repo.
        if (this.getConfigXmlFile().getPath().indexOf("junit") > 0 || disableModelPersistence.getValue()) {
            return;
        }

        super.save();
    }
}
