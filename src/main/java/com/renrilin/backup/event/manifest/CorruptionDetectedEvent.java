/*
 * Event for a backup entity reporting detected corruption: when it happened, how many files were
 * removed and how many blocks were bad.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class CorruptionDetectedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 6432484045116009825L;

	private final long timestamp;

	/**
	 * An int, while the bad block count uses a long, so only the block count can exceed the int
	 * range.
	 */
	private final int numFilesRemoved;

	private final long numBadBlocks;

	public CorruptionDetectedEvent(BackupEntity source, long timestamp, int numFilesRemoved, long numBadBlocks) {
		super(source);
		this.timestamp = timestamp;
		this.numFilesRemoved = numFilesRemoved;
		this.numBadBlocks = numBadBlocks;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public int getNumFilesRemoved() {
		return this.numFilesRemoved;
	}

	public long getNumBadBlocks() {
		return this.numBadBlocks;
	}

}
