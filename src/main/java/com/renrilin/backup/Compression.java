/*
 * The values a compression setting may take; BackupConfig defaults it to ON.
 */
package com.renrilin.backup;

public enum Compression {
	ON, OFF, AUTOMATIC
}
