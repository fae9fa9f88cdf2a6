/*
 * Holds the destination guid and the backup set id that together identify one pairing, and gives
 * subclasses a toString hook for their own fields.
 */
package com.renrilin.backup.selector;

/**
 * A backup set on one destination: the unit the backup selector chooses between.
 */
abstract class ATargetSet {

    private final long targetGuid;

    /**
     * Boxed, so it can be null, which toString prints as "null".
     */
    private final Long backupSetId;

    protected ATargetSet(long targetGuid, Long backupSetId) {
        this.targetGuid = targetGuid;
        this.backupSetId = backupSetId;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    /**
     * more is placed before the closing bracket, so subclasses pass it with a leading ", ".
     */
    protected String toString(String more) {
        return getClass().getSimpleName() + "[targetGuid=" + targetGuid + ", backupSetId=" + backupSetId + more + "]";
    }

    @Override
    public String toString() {
        return toString("");
    }
}
