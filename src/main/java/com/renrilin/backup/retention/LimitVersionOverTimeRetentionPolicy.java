/*
 * Thins a file's versions more heavily as they age. Each time range has its own minimum spacing in
 * minutes: the last week, the last ninety days, the last year, the previous year, and any older
 * years the calculator adds. The settings are plain fields. initCalculater turns them into a
 * transient LimitVersionOverTimeCalculator tied to a reference date, and getVersionsToRemove needs
 * that calculator to exist. Ordering, equality and hashing use seven settings and ignore timeZone
 * and lastModified. The check for purging deleted files matches the basic policy's check.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class LimitVersionOverTimeRetentionPolicy implements RetentionPolicy, Serializable, Cloneable,
		Comparable<LimitVersionOverTimeRetentionPolicy> {
	private static final long serialVersionUID = 6830033867218742428L;

	/**
	 * Intervals are in minutes. In the calculator a range keeps ceil(rangeLength / interval)
	 * versions, so 15 minutes over its eight-day week range (691200000 ms) allows 768 versions. An
	 * interval of zero or less makes that range keep everything.
	 */
	public interface Default {
		int LAST_WEEK = 15; // quarter hour
		int LAST_NINETY_DAYS = 1440; // one day
		int LAST_YEAR = 10080; // one week
		int PREV_YEAR = 43200; // thirty days

		boolean KEEP_DELETED = true;
		int KEEP_DELETED_MINUTES = 10080;
	}

	// RETENTION POLICY FIELDS
	private TimeZone timeZone = TimeZone.getDefault();
	/**
	 * Only stored, copied and printed; it plays no part in comparison or hashing.
	 */
	private long lastModified;

	/**
	 * Not passed to the calculator by initCalculater; it only affects clone, comparison, hashing
	 * and toString.
	 */
	private int backupFrequency = Default.LAST_WEEK; // in minutes

	private int lastWeekInterval = Default.LAST_WEEK; // in minutes
	private int lastNinetyDaysInterval = Default.LAST_NINETY_DAYS; // in minutes
	private int lastYearInterval = Default.LAST_YEAR; // in minutes
	private int prevYearInterval = Default.PREV_YEAR; // in minutes

	private boolean keepDeleted = Default.KEEP_DELETED;
	private int keepDeletedInterval = Default.KEEP_DELETED_MINUTES;

	// CALCULATED FIELDS
	private transient LimitVersionOverTimeCalculator calculator;

	// -------------------------------- COPY --------------------------------
	public Object clone() {
		// Copies every setting into a fresh instance but leaves calculator null, so the copy needs
		// initCalculater before getVersionsToRemove. The TimeZone reference is shared, not
		// duplicated.
		LimitVersionOverTimeRetentionPolicy copy = new LimitVersionOverTimeRetentionPolicy();
		copy.timeZone = this.timeZone;
		copy.lastModified = this.lastModified;

		copy.backupFrequency = this.backupFrequency;

		copy.lastWeekInterval = this.lastWeekInterval;
		copy.lastNinetyDaysInterval = this.lastNinetyDaysInterval;
		copy.lastYearInterval = this.lastYearInterval;
		copy.prevYearInterval = this.prevYearInterval;

		copy.keepDeleted = this.keepDeleted;
		copy.keepDeletedInterval = this.keepDeletedInterval;

		return copy;
	}

	// -------------------------------- COMPARISION --------------------------------
	public int compareTo(LimitVersionOverTimeRetentionPolicy other) {
		int result;

		// The first field that differs decides the order: backupFrequency, the four intervals from
		// newest range to oldest, then keepDeleted (false before true), then keepDeletedInterval.
		result = new Integer(this.backupFrequency).compareTo(Integer.valueOf(other.backupFrequency));
		if (result != 0) return result;

		result = new Integer(this.lastWeekInterval).compareTo(Integer.valueOf(other.lastWeekInterval));
		if (result != 0) return result;

		result = new Integer(this.lastNinetyDaysInterval).compareTo(Integer.valueOf(other.lastNinetyDaysInterval));
		if (result != 0) return result;

		result = new Integer(this.lastYearInterval).compareTo(Integer.valueOf(other.lastYearInterval));
		if (result != 0) return result;

		result = new Integer(this.prevYearInterval).compareTo(Integer.valueOf(other.prevYearInterval));
		if (result != 0) return result;

		result = new Boolean(this.keepDeleted).compareTo(Boolean.valueOf(other.keepDeleted));
		if (result != 0) return result;

		result = new Integer(this.keepDeletedInterval).compareTo(Integer.valueOf(other.keepDeletedInterval));
		if (result != 0) return result;

		return 0;
	}

	/**
	 * Delegates to compareTo, so two policies that differ only in timeZone or lastModified are
	 * equal.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof LimitVersionOverTimeRetentionPolicy) {
			LimitVersionOverTimeRetentionPolicy p = (LimitVersionOverTimeRetentionPolicy) o;
			int compare = compareTo(p);
			return (compare == 0);
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Hashes the same seven fields that compareTo uses, so equal policies get equal hashes.
		return Objects.hash(this.backupFrequency, this.lastWeekInterval, this.lastNinetyDaysInterval, this.lastYearInterval,
				this.prevYearInterval, this.keepDeleted, this.keepDeletedInterval);
	}

	// ------------------------------- METHODS --------------------------------------
	public void initCalculater(Date date) {
		// The date is rounded to the end of its day in timeZone, and every range is measured back
		// from that instant. The calculator is transient, so this must run again after
		// deserialization or clone. Calling it with a later date shifts all ranges forward.
		this.calculator = new LimitVersionOverTimeCalculator(date, this.timeZone, this.lastWeekInterval, this.lastNinetyDaysInterval,
				this.lastYearInterval, this.prevYearInterval);
	}

	public long getEndOfDay() {
		// Returns 0 until initCalculater has run.
		return (this.calculator != null) ? this.calculator.getEndOfDay() : 0;
	}

	public long getBeginningOfPrevYear() {
		return (this.calculator != null) ? this.calculator.getBeginningOfPrevYear() : 0;
	}

	@Override
	public Collection<VersionData> getVersionsToRemove(FileHistory fileHistory) {
		var numVersions = fileHistory.getNumVersions();
		// Zero or one version leaves nothing to thin, so an immutable empty list is returned
		// without touching the calculator.
		if (numVersions <= 1) {
			return Collections.emptyList();
		}
		// Ranges keep their slice state between calls, and a range that held only a kept version
		// and no extras is never flushed, so this clears what the previous file history left
		// behind.
		this.calculator.reset();

		/*
		 * We need ranges of timeRangeToKeepInVersions(last week), last 90
		 * days, last year, and previous year. Then starting with current version
		 * and go backwards to determine how much to keep within those ranges.
		 */
		var versionDatas = fileHistory.getAllVersionDatas();
		// The calculator expects this list oldest first: it walks backwards from the end and
		// treats index 0 as the oldest when deciding whether to add extra year ranges.
		var toRemove = this.calculator.getVersionsToRemove(versionDatas);

		return toRemove;
	}

	@Override
	public boolean shouldRemovedDeletedFile(SecureFileVersion secureFileVersion) {
		var version = secureFileVersion.getVersion();
		// Example: with keepDeletedInterval = 10080, a version deleted eight days ago is 11520
		// minutes old, so the method returns true. With the default keepDeleted of true, deleted
		// files are never purged.
		if (version.isDeleted() && !this.keepDeleted) {
			var timestamp = version.getTimestamp();
			var duration = System.currentTimeMillis() - timestamp;
			double durationInMinutes = duration / 1000.0 / 60.0;

			if (durationInMinutes >= this.keepDeletedInterval) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------- GETTERS / SETTERS --------------------------------

	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public long getLastModified() {
		return this.lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public int getBackupFrequency() {
		return this.backupFrequency;
	}

	public void setBackupFrequency(int backupFrequency) {
		this.backupFrequency = backupFrequency;
	}

	public void setLastWeekInterval(int lastWeekLimit) {
		this.lastWeekInterval = lastWeekLimit;
	}

	public int getLastWeekInterval() {
		return this.lastWeekInterval;
	}

	public void setLastNinetyDaysInterval(int last90DaysLimit) {
		this.lastNinetyDaysInterval = last90DaysLimit;
	}

	public int getLastNinetyDaysInterval() {
		return this.lastNinetyDaysInterval;
	}

	public void setLastYearInterval(int lastYearLimit) {
		this.lastYearInterval = lastYearLimit;
	}

	public int getLastYearInterval() {
		return this.lastYearInterval;
	}

	public void setPrevYearInterval(int prevYearLimit) {
		this.prevYearInterval = prevYearLimit;
	}

	public int getPrevYearInterval() {
		return this.prevYearInterval;
	}

	public boolean isKeepDeleted() {
		return this.keepDeleted;
	}

	public void setKeepDeleted(boolean keepDeleted) {
		this.keepDeleted = keepDeleted;
	}

	public int getKeepDeletedInterval() {
		return this.keepDeletedInterval;
	}

	public void setKeepDeletedInterval(int keepDeletedMinutes) {
		this.keepDeletedInterval = keepDeletedMinutes;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LimitVersionOverTimeRetentionPolicy [");
		builder.append("timeZone=");
		// A null timeZone is printed as "null" instead of throwing.
		builder.append((this.timeZone != null) ? this.timeZone.getDisplayName() + " (" + this.timeZone.getID() + ")" : null);
		builder.append(", lastModified=");
		builder.append(this.lastModified);
		builder.append(", keepDeleted=");
		builder.append(this.keepDeleted);
		builder.append(", keepDeletedInterval=");
		builder.append(this.keepDeletedInterval);
		builder.append(", last90DaysInterval=");
		builder.append(this.lastNinetyDaysInterval);
		builder.append(", lastWeekInterval=");
		builder.append(this.lastWeekInterval);
		builder.append(", lastYearInterval=");
		builder.append(this.lastYearInterval);
		builder.append(", prevYearInterval=");
		builder.append(this.prevYearInterval);
		builder.append(", backupFrequency=");
		builder.append(this.backupFrequency);
		builder.append("]");
		return builder.toString();
	}

}
