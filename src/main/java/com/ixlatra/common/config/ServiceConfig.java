/*
 * Holds the service's settings as annotated config items and nested sub-configs, and brings them
 * up to date as they are read, loaded and merged. After XML is read, fromXmlPost upgrades an older
 * stored version step by step and then reorders the backup sets; before XML is written, the sets
 * are reordered again. load() reads through the parent class, then fixes cache, manifest and log
 * locations for the current OS, marks path sets with the OS, excludes the application folder and
 * saves the result. applyConfig merges XML received from the CPC into the live config while
 * keeping a usable AuthorityLocation. The static upgrade tool must be supplied through init()
 * before any config older than VERSION is read.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.OrgType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigMap;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.List;

public final class ServiceConfig extends AppConfig {

    private static final long serialVersionUID = 268806888902039370L;
    private static final Logger log = LoggerFactory.getLogger(ServiceConfig.class.getName());

    public static final String SERVICE_LOG_NAME = "service.log";
    public static final String HISTORY_LOG_NAME = "history.log";

    /**
     * Name of the first numbered service log file, i.e. "service.log.0".
     */
    public static final String DEFAULT_LOG = SERVICE_LOG_NAME + ".0";

    public static final String CONFIG_ID = "service";

    /**
     * Current schema version; upgrade() walks 1 to 2 to 3, so raising this needs a matching step
     * there.
     */
    public static final long VERSION = 3;

    /**
     * A freshly built config already counts as current; upgrade() compares this value against
     * VERSION after XML is read.
     */
    private long version = VERSION;

    /**
     * Still written by incrementConfigDateToNow next to configDateMs so older readers see a
     * matching date.
     */
    @Deprecated
    @ConfigId("configDate")
    public ConfigItem<Date> configDate = new ConfigItem<Date>();

    /**
     * Millisecond stamp of this config; incrementConfigDate leaves it untouched while null, and
     * load sets it to 0 after a failed load with no date.
     */
    @ConfigId("configDateMs")
    public ConfigItem<Long> configDateMs = new ConfigItem<Long>();

    @ConfigId("installVersion")
    @ConfigClientOnly
    public ConfigItem<Long> installVersion = new ConfigItem<Long>(CPVersion.getVersion());

    @ConfigId("logPropertiesFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> logPropertiesFile = new ConfigItem<String>("conf/my.log.properties");

    /**
     * Relative pattern that osSpecificFileName moves under the OS log folder on Mac and Windows;
     * the size argument is 25 * 1024 * 1024 = 26,214,400.
     */
    @ConfigId("serviceLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem serviceLog = new FileHandlerConfigItem("log/" + SERVICE_LOG_NAME, 25 * 1024 * 1024, 2, true);

    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    @ConfigId("serviceErrorInterval")
    public ConfigItem<Long> serviceErrorInterval = new ConfigItem<Long>(1 * 60 * 60 * 1000L);

    /**
     * Relocated the same way as serviceLog; the size argument is 500 * 1024 = 512,000.
     */
    @ConfigId("historyLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem historyLog = new FileHandlerConfigItem("log/" + HISTORY_LOG_NAME, 500 * 1024, 10, true);

    /**
     * 15 * 60 * 1000 = 900,000 ms, fifteen minutes.
     */
    @ConfigId("userIdleDelay")
    public ConfigItem<Long> userIdleDelay = new ConfigItem<Long>(15 * 60 * 1000L);

    /**
     * Read only by fromXmlPostDefault, which turns a true value on a consumer org into ENTERPRISE.
     */
    @ConfigId("channelPartner")
    @ConfigIgnoreDefaults
    @Deprecated
    public ConfigItem<Boolean> channelPartner = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("orgType")
    @ConfigIgnoreDefaults
    public OrgTypeConfigItem<String> orgType = new OrgTypeConfigItem<String>(OrgType.CONSUMER);

    @ConfigId("systrayOnStartup")
    public ConfigItem<Boolean> systrayOnStartup = new ConfigItem<Boolean>(Boolean.TRUE);

    /**
     * Parsed afresh into a Location by getLocation on every call.
     */
    @ConfigId("location")
    @ConfigIgnoreDefaults
    public ConfigItem<String> location = new ConfigItem<String>("0.0.0.0:4242");

    @ConfigId("helpNovice")
    public HelpNoviceConfigItem<String> helpNovice = new HelpNoviceConfigItem<String>();

    @ConfigId("licenseFile")
    @ConfigDev
    @ConfigIgnoreDefaults
    public ConfigItem<String> licenseFile = new ConfigItem<String>();

    /**
     * applyConfig uses this to convert path set variables; an empty value is replaced by null
     * there.
     */
    @ConfigId("userHome")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> userHome = new ConfigItem<String>();

    @ConfigId("windowsPriorityClass")
    public WindowsPriorityClassConfigItem<String> windowsPriorityClass = new WindowsPriorityClassConfigItem<String>(WindowsPriorityClass.NORMAL);

    @ConfigId("windowsPriorityBoost")
    public ConfigItem<Boolean> windowsPriorityBoost = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("macIOPriority")
    public MacIOPriorityConfigItem<String> macIOPriority = new MacIOPriorityConfigItem<String>(MacIOPriority.IOPOL_THROTTLE);

    /**
     * The -Xmx of the service (for example "1024m"); the memory upgrades keep it in step with the
     * java options file.
     */
    @ConfigId("javaMemoryHeapMax")
    public ConfigItem<String> javaMemoryHeapMax = new ConfigItem<String>();

    @ConfigId("serviceUIConfig")
    public ServiceUIConfig serviceUI = new ServiceUIConfig();

    @ConfigId("servicePeerConfig")
    public ServicePeerConfig servicePeer = new ServicePeerConfig();

    @ConfigId("serviceBackupConfig")
    public ServiceBackupConfig serviceBackup = new ServiceBackupConfig();

    @ConfigId("socialNetworkConfig")
    public SocialNetworkConfig socialNetwork = new SocialNetworkConfig();

    /**
     * Set only by the Long constructor; upgrade() uses it to choose between stamping the date with
     * the current time and adding 1 ms.
     */
    private Long serverConfigId = null;

    // Tool used to upgrade older config versions.
    private static ConfigUpgradeToolInterface upgradeToolInterface;

    public ServiceConfig() {
        super(null);
    }

    /**
     * For example configId 17 passes "configId=17" to the parent, and a null id passes null.
     */
    public ServiceConfig(Long configId) {
        super(configId != null ? "configId=" + configId : null);
        this.serverConfigId = configId;
    }

    public ServiceConfig(File configXmlFile, String appBaseName) {
        super(configXmlFile, appBaseName, null);
    }

    /**
     * Must run before reading a config older than VERSION, otherwise upgrade() throws a
     * RuntimeException.
     */
    public static void init(ConfigUpgradeToolInterface upgradeToolInterface) {
        ServiceConfig.upgradeToolInterface = upgradeToolInterface;
    }

    public static ConfigUpgradeToolInterface getUpgradeToolInterface() {
        return upgradeToolInterface;
    }

    @Override
    public void fromXmlPost() {
        // The upgrade runs first so the reorder works on the sets as the version 2 step left them.
        upgrade();
        serviceBackup.backup.backupSets.reorderBackupSets();
    }

    @Override
    public void toXmlPre() {
        // Reordering before writing keeps the stored order the same as the one a read produces.
        serviceBackup.backup.backupSets.reorderBackupSets();
    }

    /**
     * Leaves a newer-than-known version as it is (assert fires only with assertions enabled) and
     * returns with the version unchanged when the tool reports a deferral, so the next read tries
     * again.
     */
    private void upgrade() {
        // Conversion of old config
        if (getVersion() == VERSION) {
            if (upgradeToolInterface != null) {
                // A current config clears any pending deferral on the shared tool.
                upgradeToolInterface.setDeferred(false);
            }
            return; // ---------------------------- no conversion
        } else if (getVersion() > VERSION)
        {
            String msg = "ServiceConfig version higher than it should be. " + getLogId();
            assert false : msg;
            log.warn(msg);
            return; // ---------------------------- no conversion
        } else if (upgradeToolInterface == null) {
            // Trouble, no conversion tool
            throw new RuntimeException("Unable to convert config, ServiceConfig.init() not called.");
        } else if (upgradeToolInterface.isDeferred()) {
            log.info("ServiceConfig deferred upgrade.");
            return; // --------------- retry later
        }

        // The steps chain: a version 1 config runs both blocks and ends at 3, a version 2 config
        // runs only the second.
        if (getVersion() == 1) // convert merge backup sets
        {
            new ConfigUpgradeV2BackupSets(this, upgradeToolInterface, this.serverConfigId).run();
            setVersion(2);
        }

        if (getVersion() == 2)
        {
            new ConfigUpgradeV3(this).run();
            setVersion(3);
        }

        // Upgrade the config date of the newly converted config.
        if (this.serverConfigId != null) {
            incrementConfigDateToNow();
        } else {
            incrementConfigDate(1);
        }
    }

    /**
     * Runs only when a true channelPartner meets a consumer org; a null channelPartner is skipped.
     */
    @Override
    public void fromXmlPostDefault() {
        // Convert old config to new default ENTERPRISE for channel partner.
        Boolean cp = this.channelPartner.getValue();
        if (cp != null && cp && this.orgType.isConsumer()) {
            log.info("Legacy check. channel partners are ENTERPRISE orgs");
            this.orgType.setValue(OrgType.ENTERPRISE.name());
        }
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String getConfigId() {
        return CONFIG_ID;
    }

    public ILocation getLocation() {
        return new Location(location.getValue());
    }

    /**
     * Adds the int amount to the stored long; a null date stays null, so nothing is created here.
     */
    public void incrementConfigDate(int incrementAmount) {
        Long confDate = configDateMs.getValue();
        if (confDate != null) {
            configDateMs.setValue(new Long(confDate + incrementAmount));
        }
    }

    public void incrementConfigDateToNow() {
        // One Date feeds both fields so the legacy and millisecond stamps always agree.
        Date now = new Date();
        configDate.setValue(now);// backwards compatible
        configDateMs.setValue(now.getTime()); // save new version
    }

    @Override
    public boolean load(String appBaseName) throws Exception {
        // Load config (could be from local service.xml or server cache)
        boolean errorLoadingMyConfig = super.load(appBaseName);

        // Date 0 is the lowest possible stamp, which the log line ties to fetching the config from
        // the server.
        if (errorLoadingMyConfig && configDateMs.getValue() == null) {
            SystemOut.warning(getClass(), "load", "ERROR LOADING MY CONFIG, SETTING CONFIG DATE TO GET CONFIG FROM SERVER!");
            configDateMs.setValue(0L);
        }

        // A missing lastKnownVersion is taken as a new install; only then are default paths moved.
        boolean newInstall = servicePeer.lastKnownVersion.getValue() == null;

        SystemOut.info(getClass(), "load", "  Loading ServiceConfig, newInstall=" + newInstall + ", version=" + getVersion() + ", configDateMs=" + configDateMs + ", installVersion="
                + installVersion.getValue());

        String commonPath = SystemProperties.getOptional("c42.app.commonDataFolder");
        // Other operating systems count here too when the commonDataFolder property has a value.
        boolean macOrWin = SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows) || LangUtils.hasValue(commonPath);

        // Configure cache location
        String cachePath = serviceBackup.backup.cachePath.getValue();
        // Only the untouched default "cache" is relocated; any value is then made absolute,
        // created and written back so later reads get an absolute path.
        if (newInstall && cachePath.equals("cache") && macOrWin) {
            cachePath = CommonFolders.getCacheFolder(appBaseName, cachePath);
            SystemOut.info(getClass(), "load", "  Configuring cache to " + cachePath);
        }
        File cache = new File(cachePath).getAbsoluteFile();
        FileUtility.mkdirs(cache);
        serviceBackup.backup.cachePath.setValue(cache.getAbsolutePath());

        // Configure manifest location
        String manifestPath = serviceBackup.backup.manifestPath.getValue();
        // Both older default names map to the same common-data "backupArchives" folder.
        if (newInstall && macOrWin && (manifestPath.equals("backupArchives") || manifestPath.equals("manifest"))) {
            manifestPath = CommonFolders.getCommonData(appBaseName) + "/" + "backupArchives";
            SystemOut.info(getClass(), "load", "  Configuring manifest to " + manifestPath);
        }
        File manifest = new File(manifestPath).getAbsoluteFile();
        // The stored manifest path always ends in "/".
        String absPath = manifest.getAbsolutePath() + "/";
        // On a Mac, a missing folder under /Volumes is not created outside the dev environment, so
        // a folder is not made where a drive is expected.
        if (SystemProperties.isOs(Os.Macintosh) && absPath.contains("/Volumes/") && !SystemProperties.isDevEnv()) {
            // don't create missing volumes
        } else {
            FileUtility.mkdirs(manifest);
        }
        serviceBackup.backup.manifestPath.setValue(absPath);

        // Configure service and history log locations
        osSpecificFileName(serviceLog, SERVICE_LOG_NAME, appBaseName);
        osSpecificFileName(historyLog, HISTORY_LOG_NAME, appBaseName);

        // Configure backup and restore files logs
        osSpecificFileName(serviceBackup.backupFilesLog, "backup_files.log", appBaseName);
        osSpecificFileName(serviceBackup.restoreFilesLog, "restore_files.log", appBaseName);

        ConfigMap<Long, BackupSetConfig> backupSets = serviceBackup.backup.backupSets;

        // Apply OS to paths in backupSets
        SystemOut.info(getClass(), "load", "  OS = " + SystemProperties.getOs());
        // Each backup set's path set is marked with the running OS.
        for (BackupSetConfig bs : backupSets.values()) {
            bs.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());
        }

        // Add excludes for APPDIR
        if (!SystemProperties.isDevEnv()) {
            // getParentFile returns null when the conf path has no parent part, hence the check.
            File confPath = new File(getConfPath());
            File appDir = confPath.getParentFile();

            // note, appDir could be null!
            if (appDir != null) {
                String appPathRegex = FileUtility.getSafePath(appDir) + "/";
                SystemOut.info(getClass(), "load", "  Add APPDIR to systemExcludes, appDir=" + appPathRegex);
                // The trailing "/" limits the pattern to the application folder's contents.
                serviceBackup.backup.systemExcludes.addPattern(appPathRegex);
            }
        }

        // Initialize last modified to now
        for (BackupSetConfig bs : backupSets.values()) {
            // A lastModified of 0 or 1 is treated as never set and replaced by the current time.
            if (bs.backupPaths.lastModified.getValue() <= 1L) {
                SystemOut.info(getClass(), "load", "  Initializing backup paths last modified to now. lastModified=" + bs.backupPaths.lastModified);
                bs.backupPaths.setLastModifiedToNow();
            }
        }

        // The no-argument parent save persists the adjusted paths without bumping the config date
        // or writing the WriteLogger entry that save(boolean) adds.
        save();

        // Passes on the parent's error flag unchanged.
        return errorLoadingMyConfig;
    }

    /**
     * Rewrites only patterns that start with the absolute "log" folder of the working directory or
     * with "log/". For "log/service.log" and name "service.log" the index is 4, the new pattern is
     * the OS log folder plus "/service.log", and files in "log/" whose names start with
     * "service.log" are moved there.
     */
    private static void osSpecificFileName(FileHandlerConfigItem fhci, final String logFileName, String appBaseName) {
        if (!(SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows))) {
            return; // only for mac and windows
        }

        // Configure log locations
        String defaultLocation = FileUtility.fixSeparators(new File("log").getAbsolutePath());
        String osLocation = CommonFolders.getLogFolder(appBaseName, defaultLocation);
        String oldPattern = FileUtility.fixSeparators(fhci.getPattern());

        boolean oldConfig = oldPattern.startsWith(defaultLocation);
        if (!(oldConfig || oldPattern.startsWith("log/"))) {
            SystemOut.info(ServiceConfig.class, "load", "  No change for " + logFileName + ". oldPattern=" + oldPattern + ", defaultLocation=" + defaultLocation);
        } else {
            SystemOut.info(ServiceConfig.class, "load", "  Configuring " + logFileName + " to location=" + osLocation);

            // indexOf finds the first occurrence; a pattern not containing the name is logged and
            // left as it is.
            int nameIndex = oldPattern.indexOf(logFileName);
            if (nameIndex < 0) {
                SystemOut.info(ServiceConfig.class, "load", "    Invalid config. oldPattern=" + oldPattern);
            } else // move previous logs
            {
                // substring keeps the name and whatever follows it in the pattern.
                String newPattern = new File(osLocation + "/" + oldPattern.substring(nameIndex)).getAbsolutePath();
                SystemOut.info(ServiceConfig.class, "load", "    Setting new pattern for " + logFileName + ": newPattern=" + newPattern);
                fhci.setPattern(newPattern);

                File oldParent = new File(oldPattern.substring(0, nameIndex));

                // move from old to new location for previous logs
                File[] files = oldParent.listFiles(new FileFilter() {
                    public boolean accept(File child) {
                        return child.getName().startsWith(logFileName);
                    }
                });

                if (files != null && files.length > 0) {
                    SystemOut.info(ServiceConfig.class, "load", "    Cleaning up old location for oldPattern=" + oldPattern);
                    File newLocation = new File(osLocation);
                    for (File file : files) {
                        File newFile = new File(newLocation + "/" + file.getName());
                        osSpecificFileNameMove(file, newFile);
                    }
                }
            }
        }
    }

    /**
     * Failures are logged and swallowed, Throwable included, so a failed move never stops load();
     * renameTo reports failure by returning false.
     */
    private static void osSpecificFileNameMove(File oldFile, File newFile) {
        if (oldFile.equals(newFile)) {
            return; // nothing to do
        }

        boolean success = false;
        try {
            // The new file's path is prepared before the rename.
            FileUtility.ensurePath(newFile);

            // attempt to rename instead of copy/delete.
            success = oldFile.renameTo(newFile);

            if (success) {
                SystemOut.info(ServiceConfig.class, "load", "      MOVED " + oldFile + " TO " + newFile);
            } else {
                SystemOut.warning(ServiceConfig.class, "load", "      Unable to move " + oldFile + " TO " + newFile);
            }
        } catch (Throwable e) {
            SystemOut.warning(ServiceConfig.class, "load", "      Unable to move " + oldFile + " TO " + newFile, e);
        }
    }

    /**
     * Set only the settings specified in the config xml.
     * <p>
     * It also makes a copy of the current AuthorityLocation and retains it if the CPC sets it to empty.
     * 
     * @param xml
     *        the full config XML
     * @param applyingDefaults
     *        whether the xml is being applied as defaults
     * @param defaultBackupSetName
     *        the default root level backup set for any if unnamed
     */
    public void applyConfig(String xml, boolean applyingDefaults, String defaultBackupSetName) {
        try {
            // Preserve the current AuthorityLocation, in case it's not provided in the XML
            AuthorityLocation authorityLocation = servicePeer.authority.getValue();

            // Convert userHome variables on new PathSets
            String userHome = this.userHome.getValue();
            if (!LangUtils.hasValue(userHome)) {
                log.debug("Invalid user home when converting path set variables! userHome=" + userHome);
                userHome = null; // clear them out
            }

            // Convert variables on current PathSets
            serviceBackup.backup.backupSets.convertVariables(userHome);

            // Convert values on the config xml node.

            ConfigProperties props = new ConfigProperties();
            props.setApplyingDefaults(applyingDefaults);
            // Marks the merge as client-side for the fromXml call.
            props.setClientOnly(true);

            fromXml(xml, props);

            // Counts only unnamed sets: with default name "Backup", three unnamed sets become
            // "Backup", "Backup 1" and "Backup 2".
            int nameUsedCount = 0;
            List<BackupSetConfig> sets = serviceBackup.backup.backupSets.values();
            for (BackupSetConfig set : sets) {
                // ensure each set is for THIS OS to avoid converting its paths
                PathSet ps = set.backupPaths.pathSet.getValue();
                // Sets this OS on each path set and drops paths it treats as invalid, so no
                // conversion is applied to them later.
                ps.setOsAndPruneInvalidPaths(SystemProperties.getOs());

                // Ensure each set has a name.
                ConfigItem<String> name = set.name;
                if (!name.hasValue()) {
                    name.setValue(defaultBackupSetName + ((nameUsedCount > 0) ? (" " + nameUsedCount) : ""));
                    nameUsedCount++;
                }
            }

            AuthorityLocation newAuthorityLocation = servicePeer.authority.getValue();
            // An authority with no address counts as missing; the earlier copy is restored only if
            // it has an address.
            if (newAuthorityLocation == null || !LangUtils.hasValue(newAuthorityLocation.getAddress())) {
                if (authorityLocation != null && LangUtils.hasValue(authorityLocation.getAddress())) {
                    log.warn("AuthorityLocation from CPC is INVALID, retaining authorityLocation=" + authorityLocation);
                    servicePeer.authority.setValue(authorityLocation);
                } else {
                    log.warn("AuthorityLocation from CPC is INVALID and so is LOCAL value! authorityLocation=" + authorityLocation + ", newAuthorityLocation=" + newAuthorityLocation);
                }
            }
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to update config from CPC.", e);
            log.warn("" + de.getMessage(), de);
        }
    }

    /**
     * The 1 ms increment happens before the parent save so the stored file carries the new date.
     */
    public void save(boolean incrementConfigDate) {
        if (incrementConfigDate) {
            incrementConfigDate(1);
        }
        super.save();

        WriteLogger.log("ServiceConfig");
    }

    /**
     * Empty subclasses that tell modified-item events apart by type only.
     */
    public interface Events {
        class LocationModifiedEvent extends AConfigItemModifiedEvent {
        }

        class UserIdleDelayModifiedEvent extends AConfigItemModifiedEvent {
        }

        class SystrayOnStartupModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * Parent of the service log pattern; null when the pattern has no folder part.
     */
    public String getLogDirectory() {
        String logPattern = serviceLog.getPattern();
        File logFile = new File(logPattern);
        return logFile.getParent();
    }

    /**
     * Formats to milliseconds, or returns the text "null" for a null date.
     */
    public static String configDateToString(Date d) {
        return (d != null ? Time.getTimeString(d, "yyyy-MM-dd'T'HH:mm:ss:SSS") : "null");
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        b.append("version=").append(getVersion());
        b.append(", configDateMs=").append(this.configDateMs != null ? this.configDateMs.getValue() : null);
        b.append(", logPropertiesFile=").append(this.logPropertiesFile);
        b.append(", serviceLog=").append(this.serviceLog);
        b.append(", historyLog=").append(this.historyLog);
        b.append(", userIdleDelay=").append(this.userIdleDelay);
        b.append(", orgType=").append(this.orgType);
        b.append(", systrayOnStartup=").append(this.systrayOnStartup);
        b.append(", location=").append(this.location);
        b.append(", helpNovice=").append(this.helpNovice);
        b.append(", licenseFile=").append(this.licenseFile);
        // The Windows priority items are printed only when running on Windows.
        if (SystemProperties.isOs(Os.Windows)) {
            b.append(", windowsPriorityClass=").append(this.windowsPriorityClass);
            b.append(", windowsPriorityBoost=").append(this.windowsPriorityBoost);
        }
        b.append(", serviceUI=").append(this.serviceUI);
        b.append(", servicePeer=").append(this.servicePeer);
        b.append(", serviceBackup=").append(this.serviceBackup);
        b.append(", socialNetwork=").append(this.socialNetwork);
        b.append("]");
        return b.toString();
    }

}
