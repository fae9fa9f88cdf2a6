/*
 * Binds a config to an optional xml file and sends loading, saving, deleting and path lookup
 * through that file. Each of these logs and does nothing when no file is set. Reading uses the
 * inherited fromXml(File, ConfigProperties), so the post-read hook runs when the properties allow
 * it, and saving writes with default ConfigProperties.
 */
package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;

/**
 * Configuration that has knowledge of, and, is backed by, an xml file.
 */
public abstract class AConfigFile extends AConfig {
    private static final long serialVersionUID = 4589253878667700842L;

    private static final Logger log = LoggerFactory.getLogger(AConfigFile.class.getName());

    private File configXmlFile;

    public AConfigFile(String logId) {
        super(logId);
    }

    public AConfigFile(File configXmlFile, String logId) {
        super(logId);
        this.configXmlFile = configXmlFile;
    }

    public File getConfigXmlFile() {
        return configXmlFile;
    }

    protected void setConfigXmlFile(File configXmlFile) {
        this.configXmlFile = configXmlFile;
    }

    /** @see AConfig#fromXml(File,com.renrilin.config.ConfigProperties) */
    public void fromXml(ConfigProperties properties) throws Exception {
        if (configXmlFile != null) {
            fromXml(configXmlFile, properties);
        } else {
            log.warn("fromXml(): NO configXmlFile! " + this);
        }
    }

    /**
     * Save config back out to disk.
     */
    public void save() {
        // Any exception from writing is logged at ERROR and not rethrown, so save() returns
        // normally either way.
        try {
            if (configXmlFile != null) {
                toXml(configXmlFile, new ConfigProperties());
            } else {
                log.warn("save(): NO configXmlFile! " + this);
            }
        } catch (Exception e) {
            log.error("Exception saving Config! " + e, e);
        }
    }

    /** Delete xml file off disk. */
    public void delete() {
        if (configXmlFile != null) {
            configXmlFile.delete();
        } else {
            log.warn("delete(): NO configXmlFile! " + this);
        }
    }

    public String getConfPath() {
        if (configXmlFile != null) {
            // Returns the directory holding the file; File.getParent gives null when the path has
            // no parent part.
            return configXmlFile.getParent();
        }

        log.info("getConfPath(): NO configXmlFile. " + this);
        return null;
    }
}
