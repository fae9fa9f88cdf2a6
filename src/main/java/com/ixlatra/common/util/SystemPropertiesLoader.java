/*
 * Reads Java properties files and copies every entry, with its value trimmed, into the JVM system
 * properties, so a file loaded later overrides earlier ones for the same key. initSystemProperties
 * first loads the optional default file. It then loads, as required files and in list order, the
 * names given either by a first argument ending in .properties or by the b42.properties property,
 * as split by LangUtils.split. loadSystemProperties resolves relative names under conf/ and
 * returns what it read. A missing or unreadable file, or an exception while loading, is only
 * logged.
 */
package com.ixlatra.common.util;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Loads properties files and copies their values into the system properties.
 */
public class SystemPropertiesLoader {
    private static final Logger log = LoggerFactory.getLogger(SystemPropertiesLoader.class.getName());

    /**
     * Relative file names are resolved against this directory, which is itself relative to the
     * process working directory.
     */
    private static final String CONF_DIR = "conf/";
    private static final String DEFAULT_PROPERTIES = "default.properties";

    public static void initSystemProperties(String[] args) {
        log.info("* Loading system properties from configuration...");

        // Loaded first and not required, so any app file loaded afterwards overrides its entries
        // that share a key.
        loadSystemProperties(DEFAULT_PROPERTIES, false);

        String props = null;
        // args[0] is used only when, after trimming, it ends with ".properties"; otherwise, and
        // with no args at all, b42.properties is read.
        if (args != null && args.length > 0 && LangUtils.hasValue(args[0]) && args[0].trim().endsWith(".properties")) {
            props = args[0];
            log.info("   Retrieved app properties from args[0]: " + props);
        } else {
            // This lookup runs after default.properties has already been copied into the system
            // properties.
            props = SystemProperties.getOptional("b42.properties");
            log.info("   Retrieved app properties from system props: " + props);
        }
        // Null when neither source names a file, in which case only the default file has been
        // applied.
        if (props != null) {
            List<String> propertiesFiles = LangUtils.split(props);
            for (String propertiesFile : propertiesFiles) {
                log.info("   Properties file requested: " + propertiesFile);
                loadSystemProperties(propertiesFile, true);
            }
        }
    }

    /**
     * Returns the properties read from filename. Example: app.properties resolves to
     * conf/app.properties, while an absolute path is used as is. The required flag only makes a
     * null name throw and changes the log message for a missing file. An absent or unreadable file
     * returns an empty set.
     */
    private static Properties loadSystemProperties(String filename, boolean required) {
        final Properties props = new Properties();

        if (filename == null) {
            if (required) {
                throw new DebugRuntimeException("Processing Error; Properties file required, but null passed");
            }
            return props;
        }
        
        try {
            File file = new File(filename);
            if (!file.isAbsolute()) {
                file = new File(new File(CONF_DIR), filename);
            }
            log.info("*   loading properties from: " + file.getPath());
            if (!file.exists()) {
                if (required) {
                    log.warn("Properties file does not exist: " + file.getPath());
                } else {
                    log.info("Optional properties file does not exist. Skipping: " + file.getPath());
                }
                return props;
            }
            if (!file.canRead()) {
                log.warn("Properties file cannot be read: " + file.getPath());
                return props;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }

            // over-write system properties with values from this properties file
            Set<Object> keys = props.keySet();
            for (Object key : keys) {
                String value = (String) props.get(key);
                // Values are trimmed before they are set, so trailing spaces in the file never
                // reach the system property; keys are set unchanged.
                System.setProperty((String) key, value.trim());
            }
        } catch (Exception e) {
            log.warn("Unable to load configuration file " + filename);
        }
        return props;
    }

}
