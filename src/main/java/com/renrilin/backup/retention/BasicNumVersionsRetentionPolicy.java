/*
 * Decides which versions of a file's history to drop by keeping only the newest numVersions
 * non-empty versions, and whether a deleted file's version is old enough to purge.
 * getVersionsToRemove walks the history newest to oldest and returns the surplus oldest first.
 * shouldRemovedDeletedFile compares the version's age in minutes with keepDeletedMinutes, and only
 * does so when deleted files are not kept. main uses write to save four sample policies as
 * compressed objects at fixed paths.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.io.CompressUtility;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BasicNumVersionsRetentionPolicy implements RetentionPolicy {
	private static final long serialVersionUID = -3909186073219118130L;

	/**
	 * When true, getVersionsToRemove returns an empty list whatever numVersions holds.
	 */
	private final boolean unlimitedVersions;
	private final int numVersions;

	/**
	 * When true, shouldRemovedDeletedFile always returns false and keepDeletedMinutes is ignored.
	 */
	private final boolean keepDeleted;
	private final int keepDeletedMinutes;

	public BasicNumVersionsRetentionPolicy(boolean unlimitedVersions, int numVersions, boolean keepDeleted, int keepDeletedMinutes) {
		this.unlimitedVersions = unlimitedVersions;
		this.numVersions = numVersions;
		this.keepDeleted = keepDeleted;
		this.keepDeletedMinutes = keepDeletedMinutes;
	}

	public boolean isUnlimitedVersions() {
		return this.unlimitedVersions;
	}

	public int getNumVersions() {
		return this.numVersions;
	}

	public boolean isKeepDeleted() {
		return this.keepDeleted;
	}

	public int getKeepDeletedMinutes() {
		return this.keepDeletedMinutes;
	}

	@Override
	public Collection<VersionData> getVersionsToRemove(FileHistory fileHistory) {
		var toRemove = new ArrayList<VersionData>();
		if (isUnlimitedVersions()) {
			return toRemove;
		}

		// If the number of versions in the file history is less than the retention
		// policy, we don't have anything to remove
		if (fileHistory.getNumVersions() <= this.numVersions) {
			return toRemove;
		}

		// Build a list of all of the version data
		var versions = fileHistory.getAllVersionDatas();
		// Reverse it to get a list of newest to oldest version
		Collections.reverse(versions);
		// Iterate through them until we get up to the number of versions allowed
		// and then add them to the remove list
		var count = 1;
		// Empty versions are neither counted nor removed until the limit is reached; after that
		// every remaining version is removed, empty or not. Example with numVersions = 2 and
		// newest-to-oldest A, B(empty), C, D: A moves count to 2, B is skipped, C moves count to
		// 3, and D is removed because 3 > 2.
		for (VersionData version : versions) {
			if (count > this.numVersions) {
				toRemove.add(version);
			} else if (!version.isEmpty()) {
				count++;
			}
		}
		// Reverse it back so all versions to be removed are in oldest to newest
		// order
		Collections.reverse(toRemove);
		return toRemove;
	}

	@Override
	public boolean shouldRemovedDeletedFile(SecureFileVersion secureFileVersion) {
		var version = secureFileVersion.getVersion();
		// Age is converted from milliseconds to fractional minutes. Example: with
		// keepDeletedMinutes = 1440, a version deleted 25 hours ago is 1500 minutes old, and since
		// 1500 >= 1440 the method returns true.
		if (version.isDeleted() && !this.keepDeleted) {
			var timestamp = version.getTimestamp();
			var duration = System.currentTimeMillis() - timestamp;
			double durationInMinutes = duration / 1000.0 / 60.0;

			if (durationInMinutes >= this.keepDeletedMinutes) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		var buffer = new StringBuilder();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append("unlimitedVersions = ").append(this.unlimitedVersions);
		buffer.append(", numVersions = ").append(this.numVersions);
		buffer.append(", keepDeleted = ").append(this.keepDeleted);
		buffer.append(", keepDeletedMinutes = ").append(this.keepDeletedMinutes);
		buffer.append("]");
		return buffer.toString();
	}

	// Main for testing
	public static void main(String[] args) {
		var base = "/Volumes/untitled/TESTING/";

		var path = base + "1-version.no-deleted.retention-policy";
		var numVersions = 1;
		var keepDeletedMinutes = 1440; // one day
		var basicPolicy = new BasicNumVersionsRetentionPolicy(false, numVersions, false, keepDeletedMinutes);
		write(path, basicPolicy);

		path = base + "5-versions.no-deleted.retention-policy";
		numVersions = 5;
		keepDeletedMinutes = 10080; // one week
		basicPolicy = new BasicNumVersionsRetentionPolicy(false, numVersions, false, keepDeletedMinutes);
		write(path, basicPolicy);

		path = base + "unlimited-versions.no-deleted.retention-policy";
		numVersions = 5;
		keepDeletedMinutes = 10080;
		basicPolicy = new BasicNumVersionsRetentionPolicy(true, numVersions, false, keepDeletedMinutes);
		write(path, basicPolicy);

		path = base + "unlimited-versions.keep-deleted.retention-policy";
		numVersions = 5;
		keepDeletedMinutes = 10080;
		basicPolicy = new BasicNumVersionsRetentionPolicy(true, numVersions, true, keepDeletedMinutes);
		write(path, basicPolicy);
	}

	/**
	 * Deletes any existing file, compresses the policy object with CompressUtility and writes the
	 * bytes. Any Throwable is printed and swallowed, so main goes on to the next policy.
	 */
	private static void write(String path, RetentionPolicy basicPolicy) {
		try {
			var file = new File(path);

			System.out.println("policy: " + basicPolicy);
			System.out.println("file: " + file);

			file.delete();
			var bytes = CompressUtility.compressObject(basicPolicy);
			try (var out = new FileOutputStream(file)) {
				out.write(bytes);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
