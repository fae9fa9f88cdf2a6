/*
 * Holds the settings of one backup set as a map component keyed by a Long id: its name, priority,
 * backup paths, destinations, run window, scan and watch options, compression, de-duplication,
 * encryption and a nested retention policy. Each setting is a public config item tagged with a
 * ConfigId so the config framework can find it, and the run window gets its own XML transformer.
 * BackupSetsConfigMap builds sets through the package-private constructor and then assigns the
 * priority. Its addNewCopyOfABackupSet starts from getCopy and then replaces the copy's id and
 * name. equals compares the id and then every setting field in turn.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.ConfigXmlTransformer;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.XmlTool;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;

public final class BackupSetConfig extends AConfigMapComponent<Long> {
    private static final long serialVersionUID = 9975059073885788L;

    /**
     * Used only when toXmlString fails.
     */
    private static final Logger log = LoggerFactory.getLogger(BackupSetConfig.class.getName());

    /**
     * The id stays null until setId is called.
     */
    public BackupSetConfig() {

    }

    /**
     * The Id of the backup set
     */
    private Long id;

    /**
     * Id of the default set: BackupSetsConfigMap creates a set with this id when it starts out
     * empty, and isDefault compares against it.
     */
    public static final long DEFAULT_ID = 1;
    /**
     * Starting priority of every new set; BackupSetsConfigMap overwrites it with the map size
     * right after adding, so the third set added gets 3.
     */
    public static final int DEFAULT_PRIORITY = 1;

    @Override
    public void setId(Long id) {
        this.id = id;

    }

    @Override
    public Long getId() {
        return id;
    }

    /** Package protected. Use BackupSetsConfigMap.addNewBackupSet */
    BackupSetConfig(Long id, String name) {
        // Only the id and name are set here; the priority keeps DEFAULT_PRIORITY until the owning
        // map assigns one.
        this.id = id;
        this.name.setValue(name);
    }

    /**
     * The Backup Set's Name
     */
    @ConfigId("name")
    public ConfigItem<String> name = new ConfigItem<String>();

    public String getName() {
        return name.getValue();
    }

    /**
     * BackupSetsConfigMap.reorderBackupSets renumbers these as 1, 2, 3, and its comparator puts
     * lower numbers first, while PriorityComparator below puts higher values first.
     */
    @ConfigId("priority")
    public ConfigItem<Integer> priority = new ConfigItem<Integer>(DEFAULT_PRIORITY);

    /**
     * The BackupSet's Backup Paths.
     */
    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    /**
     * The destinations
     */
    @ConfigCollectionId(id = "destinations", childId = "destination")
    public DestinationsConfigMap destinations = new DestinationsConfigMap();

    /**
     * The Backup Run Window
     */
    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem(true, "01:00", "06:00",
            Weekday.ALL);

    /**
     * Enables or disables backing up open files.
     */
    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

    /**
     * Determines what compression to use on data for this backup set.
     */
    @ConfigId("compression")
    public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);

    /**
     * Maximum file size for automatic data de-duplication.
     */
    @ConfigId("dataDeDupAutoMaxFileSize")
    public ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<Long>(1000000000L);

    /**
     * Kept separately from dataDeDupAutoMaxFileSize with the same default of 1000000000, and
     * compared on its own in equals.
     */
    @ConfigId("dataDeDupAutoMaxFileSizeForWan")
    public ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<Long>(1000000000L);

    /**
     * The data de-duplication mode.
     */
    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication = new DataDeDuplicationConfigItem<String>(
            DataDeDuplication.AUTOMATIC);

    /**
     * Encrypt data in the destination.
     */
    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

    /**
     * How often do we scan the Backup Paths in milliseconds.
     */
    @ConfigId("scanInterval")
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(86400000L);

    /**
     * The time, in 24 hour format (hour:minutes), at which the Scanner will run daily.
     */
    @ConfigId("scanTime")
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

    /**
     * Enables or disables watching the Backup Paths for file changes.
     */
    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

    /**
     * Retention policy configuration for this particular backup set.
     */
    @ConfigId("retentionPolicy")
    public RetentionPolicyConfig retentionPolicy = new RetentionPolicyConfig();

    /*
     * The backup set events
     */
    public interface Events {

        /**
         * Marker event types with no members of their own; they give listeners distinct classes to
         * register for.
         */
        public static class ScanTimeModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class BackupRunWindowModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class WatchFilesModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class DestinationsModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * Unboxes the id and compares it to 1, so it is true for the set created by
     * addNewDefaultBackupSet or any set given that id.
     */
    public boolean isDefault() {
        return id == DEFAULT_ID;
    }

    /**
     * A set can back up only with at least one destination and at least one path in its path set;
     * BackupSetsConfigMap.isReadyForBackup is true if any set passes this.
     */
    public boolean isReadyForBackup() {
        return !destinations.isEmpty() && !backupPaths.pathSet.isEmpty();
    }

    /**
     * Destinations are keyed by guid, since DestinationConfig returns its guid as its id.
     */
    public boolean isDestination(Long guid) {
        return destinations.containsKey(guid);
    }

    public BackupSetConfig getCopy() {
        try {
            // Any failure while copying is rethrown unchecked as a DebugRuntimeException, so
            // callers get either a copy or an exception, never null.
            return (BackupSetConfig) Serializer.copy(this);
        } catch (Exception e) {
            throw new DebugRuntimeException("Exception copying backup set! " + e, e);
        }
    }

    public static final class PriorityComparator implements Comparator<BackupSetConfig> {
        public int compare(BackupSetConfig o1, BackupSetConfig o2) {
            int val1 = o1.priority.getValue().intValue();
            int val2 = o2.priority.getValue().intValue();
            // Orders by descending priority value: for values 3 and 1, compare returns -1, so the
            // set with 3 comes first.
            return (val1 > val2) ? -1 : ((val1 == val2) ? 0 : 1);
        }
    }

    public String toXmlString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writes this set through the config XML transformer; any failure here or in decoding
            // is logged and a fixed message is returned instead of throwing.
            XmlTool.toXml(out, this, new ConfigXmlTransformer(new ConfigProperties()), true);
            // Prefixes a header line such as "BackupSetConfig id=1" before the XML, which is
            // decoded from the buffer as UTF-8.
            return BackupSetConfig.class.getSimpleName() + " id=" + getId() + "\n"
                + out.toString("UTF-8");
        } catch (Exception e) {
            log.warn("Unable to convert to Xml, " + toString() + ". " + e.getMessage(), e);
            return "Unable to convert to Xml.";
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The id is compared null-aware with LangUtils.equals, then each setting; the first
        // difference returns false, and objects of any other type fall to the inherited equals.
        if (obj instanceof BackupSetConfig) {
            BackupSetConfig them = (BackupSetConfig) obj;
            if (!LangUtils.equals(getId(), them.getId())) {
                return false;
            }
            if (!name.equals(them.name)) {
                return false;
            }
            if (!priority.equals(them.priority)) {
                return false;
            }
            if (!backupPaths.equals(them.backupPaths)) {
                return false;
            }
            if (!destinations.equals(them.destinations)) {
                return false;
            }
            if (!backupRunWindow.equals(them.backupRunWindow)) {
                return false;
            }
            if (!backupOpenFiles.equals(them.backupOpenFiles)) {
                return false;
            }
            if (!compression.equals(them.compression)) {
                return false;
            }
            if (!dataDeDupAutoMaxFileSize.equals(them.dataDeDupAutoMaxFileSize)) {
                return false;
            }
            if (!dataDeDupAutoMaxFileSizeForWan.equals(them.dataDeDupAutoMaxFileSizeForWan)) {
                return false;
            }
            if (!dataDeDuplication.equals(them.dataDeDuplication)) {
                return false;
            }
            if (!encryptionEnabled.equals(them.encryptionEnabled)) {
                return false;
            }
            if (!scanInterval.equals(them.scanInterval)) {
                return false;
            }
            if (!scanTime.equals(them.scanTime)) {
                return false;
            }
            if (!watchFiles.equals(them.watchFiles)) {
                return false;
            }
            if (!retentionPolicy.equals(them.retentionPolicy)) {
                return false;
            }
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Starts from the inherited text and appends each setting, closing with " ]"; the priority
        // appears under the short key pty.
        buffer.append(super.toString());
        buffer.append(", name=").append(name);
        buffer.append(", pty=").append(priority);
        buffer.append(", backupOpenFiles=").append(backupOpenFiles);
        buffer.append(", backupPaths=").append(backupPaths);
        buffer.append(", backupRunWindow=").append(backupRunWindow);
        buffer.append(", compression=").append(compression);
        buffer.append(", dataDeDupAutoMaxFileSize=").append(dataDeDupAutoMaxFileSize);
        buffer.append(", dataDeDupAutoMaxFileSizeForWan=").append(dataDeDupAutoMaxFileSizeForWan);
        buffer.append(", dataDeDuplication=").append(dataDeDuplication);
        buffer.append(", destinations=").append(destinations);
        buffer.append(", encryptionEnabled=").append(encryptionEnabled);
        buffer.append(", retentionPolicy=").append(retentionPolicy);
        buffer.append(", scanInterval=").append(scanInterval);
        buffer.append(", scanTime=").append(scanTime);
        buffer.append(", watchFiles=").append(watchFiles);
        buffer.append(" ]");
        return buffer.toString();
    }

}
