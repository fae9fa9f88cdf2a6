package com.renrilin.backup.restore;

/**
 * How a restore job was started: by this computer, or pushed to it by another.
 */
public enum RestoreType {
	STANDARD, PUSH
}
