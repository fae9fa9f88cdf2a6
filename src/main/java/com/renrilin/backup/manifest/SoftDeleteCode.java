package com.renrilin.backup.manifest;

/**
 * Reasons a backup archive is soft deleted.
 */
public enum SoftDeleteCode {

    /**
     * Backup was deleted.
     */
    DELETED,

    /**
     * Backup was deleted due to expiration.
     */
    EXPIRED,

    /**
     * Backup was deleted due to the key not matching.
     */
    OLDKEY,

    /**
     * Backup was deleted because it was balanced.
     */
    BALANCED,

    /**
     * Backup was deleted because it was overwritten.
     */
    OVERWRITTEN,

    /**
     * Backup was deleted because it was orphaned.
     */
    ORPHANED;

}
