package com.renrilin.backup.config;

import com.renrilin.config.ConfigMap;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Backup sets keyed by id. values() always returns them sorted by BackupSetsComparator with no
 * tie-break hint.
 */
public class BackupSetsConfigMap extends ConfigMap<Long, BackupSetConfig> {

    private static final long serialVersionUID = -6706543425270396210L;

    private static final Logger log = LoggerFactory.getLogger(BackupSetsConfigMap.class.getName());

    // True if the backup paths need to be converted with the variables true for {user.home}, etc.
    private boolean convertVariables;

    // used for converting variables
    private String userHome;

    /**
     * Initialize the first default backup set
     */
    public BackupSetsConfigMap() {
        super();
        // A new map always holds the default set (id 1, null name), so the lookups below start
        // with at least one entry.
        if (isEmpty()) {
            addNewDefaultBackupSet(null);
        }
    }

    @Override
    public synchronized List<BackupSetConfig> values() {
        // Sorts the list from the superclass in place on every call; synchronized with addEntry.
        List<BackupSetConfig> values = super.values();
        Collections.sort(values, new BackupSetsComparator());
        return values;
    }

    /**
     * Returns the BackupSet with the highest priority. This is the BackupSet that has the lowest
     * priority number.
     */
    public BackupSetConfig getHighestPriorityBackupSet() {
        List<BackupSetConfig> sets = values();
        // Null only when the map is empty.
        return sets.size() > 0 ? sets.get(0) : null;
    }

    /** Returns the highest priority entry with the given destination GUID. */
    public BackupSetConfig getHighestPriorityBackupSet(Long destinationGuid) {
        List<BackupSetConfig> sets = values();
        for (BackupSetConfig set : sets) {
            if (set.isDestination(destinationGuid)) {
                return set;
            }
        }
        // When no set uses the destination, this falls back to the overall first set, so a
        // non-null result does not mean the set has that destination.
        return sets.size() > 0 ? sets.get(0) : null;
    }

    /**
     * Returns the priority of the last backup set in sorted order.
     */
    public Integer getLowestPriority() {
        List<BackupSetConfig> sets = values();
        // Requires at least one set; on an empty map the index is -1 and get throws.
        BackupSetConfig lastSet = sets.get(sets.size() - 1);
        return lastSet.priority.getValue();
    }

    /**
     * Sums every set's backupPaths lastModified value, so a change to any one of them changes the
     * result. Each value is unboxed and must be set.
     */
    public long getBackupSetPathsLastModifiedSum() {
        long lastModSum = 0;
        for (BackupSetConfig b : this.values()) {
            long lastMod = b.backupPaths.lastModified.getValue();
            lastModSum += lastMod;
        }
        return lastModSum;
    }

    public boolean isDestination(long guid) {
        for (BackupSetConfig set : values()) {
            if (set.isDestination(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {@code true} if the destination with the given guid is locked.
     */
    public boolean isDestinationLocked(long guid) {
        for (BackupSetConfig set : values()) {
            DestinationConfig destinationConfig = set.destinations.get(guid);
            if (destinationConfig != null && destinationConfig.isLocked()) {
                return true;
            }
        }
        return false;
    }

    public Set<Long> getSetsForDestination(long guid) {
        Set<Long> setIds = new HashSet<Long>();
        for (BackupSetConfig set : values()) {
            if (set.isDestination(guid)) {
                setIds.add(set.getId());
            }
        }
        return setIds;
    }

    /**
     * If any BackupSet is ready for backup return true
     * <ul>
     * <li>backup set has destination(s)
     * <li>backup set has folders
     */
    public boolean isReadyForBackup() {
        for (BackupSetConfig set : values()) {
            if (set.isReadyForBackup()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add the Destination for all backup sets
     */
    public boolean addDestination(Long destinationGuid) {
        boolean added = false;
        for (BackupSetConfig set : values()) {
            // |= rather than || so every set gets the destination; the result is true if at least
            // one set did not already have it.
            added |= set.destinations.add(new DestinationConfig(destinationGuid));
        }
        return added;
    }

    /**
     * Remove the Destination from all backup sets
     */
    public boolean removeDestination(Long destinationGuid) {
        boolean removed = false;
        for (BackupSetConfig set : values()) {
            // |= rather than || so the destination is removed from every set, not just the first
            // that had it.
            removed |= set.destinations.remove(destinationGuid);
        }
        return removed;
    }

    /**
     * Create a new Default BackupSetConfig instance using the DEFAULT_ID and store it in this
     * map. There should, of course, only ever be one Default
     */
    public BackupSetConfig addNewDefaultBackupSet(String name) {
        // Only checked when assertions are enabled; otherwise a second default would be added
        // under the same key.
        assert !containsKey(BackupSetConfig.DEFAULT_ID);
        return addNewBackupSet(BackupSetConfig.DEFAULT_ID, name);
    }

    public BackupSetConfig addNewBackupSet(String name) {
        return addNewBackupSet(UniqueId.generateId(), name);
    }

    public BackupSetConfig addNewCopyOfABackupSet(String name, BackupSetConfig orig) {
        BackupSetConfig copy = orig.getCopy();
        // The copy gets a fresh id and name before it is added, so the original keeps its key and
        // name.
        copy.setId(UniqueId.generateId());
        copy.name.setValue(name);
        addNewSet(copy);
        return copy;
    }

    BackupSetConfig addNewBackupSet(Long backupSetId, String name) {
        BackupSetConfig set = new BackupSetConfig(backupSetId, name);
        addNewSet(set);
        return set;
    }

    private void addNewSet(BackupSetConfig set) {
        this.add(set);
        // Set after the add so the size includes the new set, which therefore goes last: the third
        // set added gets priority 3.
        set.priority.setValue(this.size());
    }

    /**
     * Order: sets without a priority last, then lock state, then priority number, then the
     * optional changed-set tie-break, then name.
     */
    public static class BackupSetsComparator implements Comparator<BackupSetConfig> {
        private final Long changedSetId;
        private final Boolean higherPty;

        public BackupSetsComparator() {
            changedSetId = null;
            higherPty = null;
        }

        /**
         * When sorting by priority, it is possible to generate a sort contract violation when more
         * than one set will receive the same priority number after the move up/down operation.
         * These parameters will break that condition.
         */
        @SuppressWarnings("boxing")
        public BackupSetsComparator(Long changedSetId, Boolean higherPty) {
            this.changedSetId = changedSetId;
            this.higherPty = higherPty;
        }

        /** Sorts first by priority up, then by name down. */
        public int compare(BackupSetConfig o1, BackupSetConfig o2) {

            // A null set or one without a priority sorts after the other.
            if (o2 == null || !o2.priority.hasValue()) {
                return -1;
            }
            if (o1 == null || !o1.priority.hasValue()) {
                return 1;
            }

            // Sets whose priority lock states differ are ordered by the lock flag before the
            // number is looked at.
            if (o1.priority.isLocked() != o2.priority.isLocked()) {
                return LangUtils.compare(o1.priority.isLocked(), o2.priority.isLocked(), false);
            }

            if (!o1.priority.equals(o2.priority)) {
                return LangUtils.compare(o1.priority.getValue(), o2.priority.getValue(), false);
            }

            // Tie-break for equal priorities. The changed set goes first when higherPty is true,
            // last when false, and the check runs for either argument so compare(a, b) and
            // compare(b, a) stay opposite.
            if (changedSetId != null && higherPty != null && changedSetId.equals(o1.getId())) {
                return higherPty ? -1 : 1;
            }
            if (changedSetId != null && higherPty != null && changedSetId.equals(o2.getId())) {
                return higherPty ? 1 : -1;
            }

            return LangUtils.compare(o1.name.getValue(), o2.name.getValue(), false);
        }
    }

    @Override
    protected synchronized boolean addEntry(BackupSetConfig v) {
        boolean added = super.addEntry(v);
        // Sets added after convertVariables are converted with the stored userHome as well.
        if (added && convertVariables) {
            v.backupPaths.pathSet.convertVariables(userHome);
        }
        return added;
    }

    /**
     * Convert the path variables for all the backup sets. Sets added afterwards are converted too.
     */
    public void convertVariables(String userHome) {
        // The flag and userHome are stored before existing sets are converted, so addEntry
        // converts any set added from now on.
        convertVariables = true;
        this.userHome = userHome;

        for (BackupSetConfig set : values()) {
            set.backupPaths.pathSet.convertVariables(userHome);
        }
    }

    /**
     * Reassigns the priorities of the backup sets such that they are sequential. 1, 2, 3, ... If
     * there is a discrepancy between the set priority and the index of the set then the set
     * priority value is set to the same value as its index.
     */
    public void reorderBackupSets() {
        reorderBackupSets(null, null);
    }

    /**
     * This version of reorder is called when moving an entry up or down. The changed set wins ties
     * with sets of the same priority in the given direction.
     */
    @SuppressWarnings({ "boxing", "null" })
    public void reorderBackupSets(Long changedSetId, Boolean higherPty) {
        // super.values() avoids the default sort in values(), which would be redone at once with
        // the tie-breaking comparator.
        List<BackupSetConfig> sets = super.values(); // avoid duplicate sort
        Collections.sort(sets, new BackupSetsComparator(changedSetId, higherPty));
        for (int i = 0; i < sets.size(); i++) {
            // Example: sorted priorities 1, 3, 3 become 1, 2, 3.
            int correctPty = i + 1;
            long id = sets.get(i).getId();
            BackupSetConfig set = get(id);
            // The null check must come first; otherwise the Integer is unboxed for a numeric
            // compare with the int.
            if (set.priority.getValue() == null || set.priority.getValue() != correctPty) {
                log.debug("Fix backup set priority from {} to {}.", set.priority.getValue(),
                        correctPty);
                // The lock is cleared only around the write and then restored, so a locked
                // priority stays locked under its new number.
                boolean locked = set.priority.isLocked();
                set.priority.setLocked(false);
                set.priority.setValue(correctPty);
                set.priority.setLocked(locked);
            }
        }
    }
}
