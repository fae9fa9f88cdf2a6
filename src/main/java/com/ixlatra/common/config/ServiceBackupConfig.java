/*
 * Holds the settings of the backup service as public, annotated configuration items, with the
 * nested Events types that mark which setting changed. Each field carries a ConfigId; most match
 * the field name, but the backup field uses "backupConfig". Some fields also name an XML
 * transformer for their value type. The constructor gives every field a default, so any instance
 * has no null items. The two exclude helpers keep the backup's system excludes and the hidden-file
 * list in step, and toString reports only part of the fields.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.RunWindowConfigItem;
import com.renrilin.backup.config.RunWindowXmlTransformer;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * Groups the log, bandwidth, network, socket, alert, run-window and exclusion settings of the
 * service with the nested BackupConfig that describes the backup itself.
 */
public class ServiceBackupConfig implements IConfigComponent {
    private static final long serialVersionUID = 3755467062557108361L;

    /**
     * Bare file names; the constructor places both under the relative "log/" directory, giving
     * "log/backup_files.log" and "log/restore_files.log".
     */
    public static final String BACKUP_FILES_LOG_NAME = "backup_files.log";
    public static final String RESTORE_FILES_LOG_NAME = "restore_files.log";

    /**
     * Marker event types, one per group of settings; most add nothing to AConfigItemModifiedEvent,
     * so listeners tell them apart by class alone.
     */
    public interface Events {
        /*
         * Backup Config
         */
        public static class BandwidthRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class InboundRunWindowModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class BatteryPercentModifiedEvent extends AConfigItemModifiedEvent {
        }

        /**
         * Network-list events must supply a message text; the exclude and override subclasses each
         * return a fixed sentence that says configuration is being updated for all peers.
         */
        public static abstract class NetworkModifiedEvent extends AConfigItemModifiedEvent {
            public abstract String getInfoMessage();
        }

        public static class NetworkExcludeModifiedEvent extends NetworkModifiedEvent {
            @Override
            public String getInfoMessage() {
                return "Network excludes lists changed, updating configuration for all peers.";
            }
        }

        public static class NetworkOverridesModifiedEvent extends NetworkModifiedEvent {
            @Override
            public String getInfoMessage() {
                return "Network overrides lists changed, updating configuration for all peers.";
            }
        }

        public static class BackupAlertSettingModifiedEvent extends AConfigItemModifiedEvent {
        }

    }

    /**
     * Both file-log items are ConfigIgnoreDefaults and ConfigClientOnly, and their values pass
     * through FileHandlerParamsXmlTransformer.
     */
    @ConfigId("backupFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem backupFilesLog;

    @ConfigId("restoreFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem restoreFilesLog;

    /**
     * Bandwidth settings
     */
    @ConfigId("highBandwidthRate")
    public ConfigItem<Float> highBandwidthRate;
    /**
     * All four rates start at 0F in the constructor; the lan pair is kept apart from the plain
     * high/low pair.
     */
    @ConfigId("lowBandwidthRate")
    public ConfigItem<Float> lowBandwidthRate;
    @ConfigId("lanHighBandwidthRate")
    public ConfigItem<Float> lanHighBandwidthRate;
    @ConfigId("lanLowBandwidthRate")
    public ConfigItem<Float> lanLowBandwidthRate;

    /**
     * WAN / LAN defn. lists
     */
    @ConfigId("wanNetworks")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem wanNetworks;

    @ConfigId("lanNetworks")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem lanNetworks;

    /**
     * Traffic type for socket.
     */
    @ConfigId("tcpTrafficClass")
    @Deprecated
    public ConfigItem<String> tcpTrafficClass;
    
    @ConfigId("siteLocalTcpTrafficClass")
    @Deprecated
    public ConfigItem<String> siteLocalTcpTrafficClass;

    /**
     * wanTcpTrafficClass is deprecated, while lanTcpTrafficClass is not, and only the lan value is
     * printed by toString.
     */
    @ConfigId("wanTcpTrafficClass")
    @Deprecated
    public ConfigItem<Integer> wanTcpTrafficClass;
    
    @ConfigId("lanTcpTrafficClass")
    public ConfigItem<Integer> lanTcpTrafficClass;

    @ConfigId("tcpNoDelay")
    public ConfigItem<Boolean> tcpNoDelay;

    /**
     * Starts as CPConstant.NotifyDeliveryTime.ANY.
     */
    @ConfigId("notifyDeliveryTime")
    public NotifyDeliveryTimeConfigItem<String> notifyDeliveryTime;

    /*
     * Alerts
     */
    @ConfigId("warningEmailEnabled")
    public ConfigItem<Boolean> warningEmailEnabled;
    @ConfigId("minutesUntilWarning")
    public ConfigItem<Integer> minutesUntilWarning;
    @ConfigId("severeEmailEnabled")
    public ConfigItem<Boolean> severeEmailEnabled;
    @ConfigId("minutesUntilSevere")
    public ConfigItem<Integer> minutesUntilSevere;
    @ConfigId("warningTwitterEnabled")
    public ConfigItem<Boolean> warningTwitterEnabled;
    @ConfigId("warningTwitterAfterMinutes")
    public ConfigItem<Integer> warningTwitterAfterMinutes;
    @ConfigId("severeTwitterEnabled")
    public ConfigItem<Boolean> severeTwitterEnabled;
    @ConfigId("severeTwitterAfterMinutes")
    public ConfigItem<Integer> severeTwitterAfterMinutes;
    @ConfigId("twitterStatusUpdateOptIn")
    public ConfigItem<Boolean> twitterStatusUpdateOptIn;
    @ConfigId("twitterFollowersOptIn")
    public ConfigItem<Boolean> twitterFollowersOptIn;
    @ConfigId("backupStatusTwitterEnabled")
    public ConfigItem<Boolean> backupStatusTwitterEnabled;
    @ConfigId("backupStatusEmailEnabled")
    public ConfigItem<Boolean> backupStatusEmailEnabled;
    @ConfigId("backupStatusEmailFreqInMinutes")
    public ConfigItem<Integer> backupStatusEmailFreqInMinutes;

    @Deprecated
    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow;
    @ConfigId("inboundRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem inboundRunWindow;
    @ConfigId("hiddenFiles")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem hiddenFiles;
    /**
     * backupStatus is ConfigIgnoreDefaults and starts as CPRule.BackupStatus.SAFE.
     */
    @ConfigId("backupStatus")
    @ConfigIgnoreDefaults
    public BackupStatusConfigItem<String> backupStatus;
    @ConfigId("disableDataPassword")
    @Deprecated
    public ConfigItem<Boolean> disableDataPassword;
    @ConfigId("networkInterfacesExcluded")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem networkInterfacesExcluded;
    @ConfigId("wirelessNetworksExcluded")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem wirelessNetworksExcluded;
    @ConfigId("minimumBatteryPercent")
    public ConfigItem<Integer> minimumBatteryPercent;

    /**
     * The configuration of the actual backup
     */
    @ConfigId("backupConfig")
    public BackupConfig backup;

    public ServiceBackupConfig() {
        // The numeric argument here is 25 * 1024 * 1024 = 26,214,400, followed by 2 and true,
        // against 1024 * 1024 * 1024 = 1,073,741,824, 1 and false for the restore log below.
        backupFilesLog = new FileHandlerConfigItem("log/" + BACKUP_FILES_LOG_NAME, 25 * 1024 * 1024, 2, true);
        restoreFilesLog = new FileHandlerConfigItem("log/" + RESTORE_FILES_LOG_NAME, 1024 * 1024 * 1024, 1, false);
        highBandwidthRate = new ConfigItem<Float>(0F);
        lowBandwidthRate = new ConfigItem<Float>(0F);
        lanHighBandwidthRate = new ConfigItem<Float>(0F);
        lanLowBandwidthRate = new ConfigItem<Float>(0F);
        // Every pattern-list item (wan, lan, hidden files, interface and wireless excludes) starts
        // empty, so until patterns are added these lists match nothing.
        wanNetworks = new PatternListConfigItem();
        lanNetworks = new PatternListConfigItem();
        // default tcpTrafficClass to NORMAL -- generic property for all OSs
        tcpTrafficClass = new ConfigItem<String>("NORMAL");
        siteLocalTcpTrafficClass = new ConfigItem<String>("NORMAL");
        // The WAN and LAN traffic classes are integers (2 and 0), unlike the older string items
        // set to "NORMAL" just above.
        wanTcpTrafficClass = new ConfigItem<Integer>(Integer.valueOf(2));
        lanTcpTrafficClass = new ConfigItem<Integer>(Integer.valueOf(0));
        tcpNoDelay = new ConfigItem<Boolean>(true);
        notifyDeliveryTime = new NotifyDeliveryTimeConfigItem<String>(CPConstant.NotifyDeliveryTime.ANY);

        warningEmailEnabled = new ConfigItem<Boolean>(false);
        // Alert delays are in minutes: 3 * 24 * 60 = 4,320 (three days) for warnings and 5 * 24 *
        // 60 = 7,200 (five days) for severe alerts, so by default the warning level comes two days
        // before the severe level, for email and for Twitter alike.
        minutesUntilWarning = new ConfigItem<Integer>(3 * 24 * 60);
        severeEmailEnabled = new ConfigItem<Boolean>(false);
        minutesUntilSevere = new ConfigItem<Integer>(5 * 24 * 60);
        // Every alert and status channel, email and Twitter, starts disabled, and both Twitter
        // opt-ins start false.
        warningTwitterEnabled = new ConfigItem<Boolean>(false);
        warningTwitterAfterMinutes = new ConfigItem<Integer>(3 * 24 * 60);
        severeTwitterEnabled = new ConfigItem<Boolean>(false);
        severeTwitterAfterMinutes = new ConfigItem<Integer>(5 * 24 * 60);
        twitterStatusUpdateOptIn = new ConfigItem<Boolean>(false);
        twitterFollowersOptIn = new ConfigItem<Boolean>(false);
        backupStatusTwitterEnabled = new ConfigItem<Boolean>(false);
        backupStatusEmailEnabled = new ConfigItem<Boolean>(false);
        backupStatusEmailFreqInMinutes = new ConfigItem<Integer>(10080); // 7 days

        // Both run windows start enabled from "01:00" to "06:00" on Weekday.ALL; the deprecated
        // backupRunWindow is still given the same default as inboundRunWindow.
        backupRunWindow = new RunWindowConfigItem(true, "01:00", "06:00", Weekday.ALL);
        inboundRunWindow = new RunWindowConfigItem(true, "01:00", "06:00", Weekday.ALL);
        hiddenFiles = new PatternListConfigItem();
        backupStatus = new BackupStatusConfigItem<String>(CPRule.BackupStatus.SAFE);
        disableDataPassword = new ConfigItem<Boolean>(false);
        networkInterfacesExcluded = new PatternListConfigItem();
        wirelessNetworksExcluded = new PatternListConfigItem();
        // Starts at 20.
        minimumBatteryPercent = new ConfigItem<Integer>(20);
        // The systemExcludes list used by addSystemExclude and addSystemExcludes lives inside this
        // object, so those helpers depend on backup being set here or assigned afterwards.
        backup = new BackupConfig();
    }

    /**
     * Always adds the regex to the backup's system excludes; only when hidden is true is the same
     * regex also added to hiddenFiles. For example, addSystemExclude(".*\\.tmp", false) changes
     * only the excludes, while passing true changes both lists.
     */
    public void addSystemExclude(final String regex, final boolean hidden) {
        backup.systemExcludes.addPattern(regex);
        if (hidden) {
            hiddenFiles.addPattern(regex);
        }
    }

    /**
     * Bulk form of addSystemExclude: the whole pattern list goes to the system excludes, and to
     * hiddenFiles as well only when hidden is true.
     */
    public void addSystemExcludes(final IPatternList patterns, final boolean hidden) {
        backup.systemExcludes.addPatterns(patterns);
        if (hidden) {
            hiddenFiles.addPatterns(patterns);
        }
    }

    /**
     * Returns the same object held in the public backup field, so changes made through the result
     * are seen through the field.
     */
    public BackupConfig getBackupConfig() {
        return backup;
    }

    /**
     * Prints the log items, all four bandwidth rates, lanTcpTrafficClass, tcpNoDelay,
     * notifyDeliveryTime, the email alert and backup-status email settings, inboundRunWindow,
     * hiddenFiles, backupStatus and backup. The network lists, the exclusion lists, the Twitter
     * settings, the deprecated items and minimumBatteryPercent are not printed.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ServiceBackupConfig[");
        b.append("backupFilesLog=").append(backupFilesLog);
        b.append(", restoreFilesLog=").append(restoreFilesLog);
        b.append(", highBandwidthRate=").append(highBandwidthRate);
        b.append(", lowBandwidthRate=").append(lowBandwidthRate);
        b.append(", lanHighBandwidthRate=").append(lanHighBandwidthRate);
        b.append(", lanLowBandwidthRate=").append(lanLowBandwidthRate);
        b.append(", lanTcpTrafficClass=").append(lanTcpTrafficClass);
        b.append(", tcpNoDelay=").append(tcpNoDelay);
        b.append(", notifyDeliveryTime=").append(notifyDeliveryTime);
        b.append(", warningEmailEnabled=").append(warningEmailEnabled);
        b.append(", minutesUntilWarning=").append(minutesUntilWarning);
        b.append(", severeEmailEnabled=").append(severeEmailEnabled);
        b.append(", minutesUntilSevere=").append(minutesUntilSevere);
        b.append(", backupStatusEmailEnabled=").append(backupStatusEmailEnabled);
        b.append(", backupStatusEmailFreqInMinutes=").append(backupStatusEmailFreqInMinutes);
        b.append(", inboundRunWindow=").append(inboundRunWindow);
        b.append(", hiddenFiles=").append(hiddenFiles);
        b.append(", backupStatus=").append(backupStatus);
        b.append(", backup=").append(backup);
        b.append("]");
        return b.toString();
    }
}
