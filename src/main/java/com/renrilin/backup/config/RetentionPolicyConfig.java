/*
 * Holds the retention settings of a backup set: how often files are backed up, whether and how
 * long deleted files are kept, version intervals for four age ranges, and a last-modified time
 * stamped when the object is built. getVersionRetentionPolicy copies these values into a
 * LimitVersionOverTimeRetentionPolicy and converts the backup frequency from milliseconds to whole
 * minutes on the way. listenForRetentionPolicyChanges registers one listener on seven of the
 * items, so a change to any of them reaches it as a RetentionPolicyModifiedEvent.
 * stopListeningForRetentionPolicyChanges detaches that listener from the same seven items.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.event.IListener;

public final class RetentionPolicyConfig implements IConfigComponent {
    private static final long serialVersionUID = -295060132243567103L;

    /**
     * How often do we backup files in milliseconds.
     */
    @ConfigId("backupFrequency")
    public ConfigItem<Long> backupFrequency = new ConfigItem<Long>(900000L);

    /**
     * Should we keep files within the Archive that have been deleted within the Backup Set?
     */
    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(true);

    /**
     * Keep deleted files in the archive for how many minutes? Used in conjunction with the keepDeleted
     * flag.
     */
    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(24 * 60 * 7); // 1 week in minutes

    /**
     * Time when this object was last modified
     */
    @ConfigId("lastModified")
    public ConfigItem<Long> lastModified = new ConfigItem<Long>(System.currentTimeMillis());

    /**
     * Version interval defaults are 1440 for the last ninety days, 15 for the last week, 10080 for
     * the last year and 43200 for earlier years. Each passes into the policy unchanged, while
     * backupFrequency arrives there in minutes, so the week default of 15 matches the 15-minute
     * default frequency.
     */
    @ConfigId("versionLastNinetyDaysInterval")
    public ConfigItem<Integer> versionLastNinetyDaysInterval = new ConfigItem<Integer>(24 * 60);

    @ConfigId("versionLastWeekInterval")
    public ConfigItem<Integer> versionLastWeekInterval = new ConfigItem<Integer>(15);

    @ConfigId("versionLastYearInterval")
    public ConfigItem<Integer> versionLastYearInterval = new ConfigItem<Integer>(24 * 60 * 7);

    @ConfigId("versionPrevYearsInterval")
    public ConfigItem<Integer> versionPrevYearsInterval = new ConfigItem<Integer>(24 * 60 * 30);

    /**
     * Event types for retention changes; only RetentionPolicyModifiedEvent is registered in this
     * class.
     */
    public interface Events {
        public static class BackupFrequencyModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class KeepDeletedMinutesModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class KeepDeletedModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RetentionPolicyConfig) {
            RetentionPolicyConfig them = (RetentionPolicyConfig) obj;

            // lastModified is compared too, so two policies with the same settings but built at
            // different milliseconds are not equal.
            if (!lastModified.equals(them.lastModified)) {
                return false;
            }
            if (!backupFrequency.equals(them.backupFrequency)) {
                return false;
            }
            if (!keepDeleted.equals(them.keepDeleted)) {
                return false;
            }
            if (!keepDeletedMinutes.equals(them.keepDeletedMinutes)) {
                return false;
            }
            if (!versionLastNinetyDaysInterval.equals(them.versionLastNinetyDaysInterval)) {
                return false;
            }
            if (!versionLastWeekInterval.equals(them.versionLastWeekInterval)) {
                return false;
            }
            if (!versionLastYearInterval.equals(them.versionLastYearInterval)) {
                return false;
            }
            if (!versionPrevYearsInterval.equals(them.versionPrevYearsInterval)) {
                return false;
            }
            return true;
        }
        return super.equals(obj);
    }

    /**
     * Every item except lastModified gets the listener, so changing lastModified alone fires no
     * event.
     */
    public void listenForRetentionPolicyChanges(IListener listener) {
        backupFrequency.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionLastWeekInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionLastNinetyDaysInterval.addListener(listener,
                Events.RetentionPolicyModifiedEvent.class);
        versionLastYearInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionPrevYearsInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
    }

    /**
     * Detaches the listener from the same seven items it was added to; lastModified never had it.
     */
    public void stopListeningForRetentionPolicyChanges(IListener listener) {
        backupFrequency.removeListener(listener);
        keepDeleted.removeListener(listener);
        keepDeletedMinutes.removeListener(listener);
        versionLastWeekInterval.removeListener(listener);
        versionLastNinetyDaysInterval.removeListener(listener);
        versionLastYearInterval.removeListener(listener);
        versionPrevYearsInterval.removeListener(listener);
    }

    public LimitVersionOverTimeRetentionPolicy getVersionRetentionPolicy() {
        LimitVersionOverTimeRetentionPolicy policy = new LimitVersionOverTimeRetentionPolicy();
        // lastModified is copied as is, in the milliseconds it was stamped with.
        policy.setLastModified(lastModified.getValue());
        // Whole minutes by integer division: the default 900000 ms gives 15, and 90000 ms would
        // give 1, dropping the extra 30 seconds.
        policy.setBackupFrequency((int) (backupFrequency.getValue() / 60000L));
        policy.setKeepDeleted(keepDeleted.getValue());
        // The default of 10080 is one week in minutes, passed on unchanged, as are the four
        // version intervals below.
        policy.setKeepDeletedInterval(keepDeletedMinutes.getValue());
        policy.setLastWeekInterval(versionLastWeekInterval.getValue());
        policy.setLastNinetyDaysInterval(versionLastNinetyDaysInterval.getValue());
        policy.setLastYearInterval(versionLastYearInterval.getValue());
        policy.setPrevYearInterval(versionPrevYearsInterval.getValue());
        return policy;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(", backupFrequency=").append(backupFrequency);
        buffer.append(", keepDeleted=").append(keepDeleted);
        buffer.append(", keepDeletedMinutes=").append(keepDeletedMinutes);
        buffer.append(", lastModified=").append(lastModified);
        buffer.append(", versionLastNinetyDaysInterval=").append(versionLastNinetyDaysInterval);
        buffer.append(", versionLastWeekInterval=").append(versionLastWeekInterval);
        buffer.append(", versionLastYearInterval=").append(versionLastYearInterval);
        buffer.append(", versionPrevYearsInterval=").append(versionPrevYearsInterval);
        buffer.append(" ]");
        return buffer.toString();
    }

}
