package com.renrilin.backup;

/**
 * Why a backup entity is not ready to back up. The names travel on the wire (BackupMessages) by name.
 */
public enum BackupNotReadyCode {
	MANIFEST_NOT_INITIALIZED, MANIFEST_MOVED, MANIFEST_MAINTENANCE, MANIFEST_MIGRATION_NEEDED, NOT_AVAILABLE, LICENSE_LIMIT_REACHED,
	INVALID_BLOCK_NUMBER, DISABLED, BUSY, EXCEPTION, CAPACITY_REDUCED, NETWORK_BLOCKED
}
