/*
 * The values a data de-duplication setting may take; BackupConfig defaults it to AUTOMATIC.
 */
package com.renrilin.backup;

public enum DataDeDuplication {
	AUTOMATIC, FULL, MINIMAL
}
