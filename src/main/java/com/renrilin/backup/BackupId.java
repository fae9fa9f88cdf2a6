/*
 * Pairs a source guid with a target guid as an immutable, serializable value that compares and
 * hashes by both numbers and prints as "source-target".
 */
package com.renrilin.backup;

import java.io.Serializable;

/**
 * The source and target guid of one archive.
 */
public class BackupId implements Serializable {

	private static final long serialVersionUID = -2419346693167315213L;

	private final long sourceGuid;

	private final long targetGuid;

	public BackupId(long sourceGuid, long targetGuid) {
		this.sourceGuid = sourceGuid;
		this.targetGuid = targetGuid;
	}

	/**
	 * Gives the same text as toString without building an object, e.g. (7, 12) gives "7-12".
	 */
	public static String getIdPair(long sourceGuid, long targetGuid) {
		return sourceGuid + "-" + targetGuid;
	}

	public long getSourceGuid() {
		return this.sourceGuid;
	}

	public long getTargetGuid() {
		return this.targetGuid;
	}

	@Override
	public boolean equals(Object obj) {
		// Null and objects of other types fail this test, so they are never equal.
		if (!(obj instanceof BackupId)) {
			return false;
		}
		BackupId other = (BackupId) obj;
		return this.sourceGuid == other.sourceGuid && this.targetGuid == other.targetGuid;
	}

	@Override
	public int hashCode() {
		// Folds each long into an int and combines them as source * 31 + target, e.g. guids 1 and
		// 2 hash to 33.
		return (int) (this.sourceGuid ^ (this.sourceGuid >>> 32)) * 31 + (int) (this.targetGuid ^ (this.targetGuid >>> 32));
	}

	@Override
	public String toString() {
		return getIdPair(this.sourceGuid, this.targetGuid);
	}
}
