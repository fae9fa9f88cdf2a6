/*
 * Holds a retention setup for file versions: a spacing in minutes for each of four age bands, a
 * backup frequency, and whether and for how long deleted files are kept. initCalculater builds a
 * LimitVersionOverTimeCalculator from the current settings for a given date, and
 * getVersionsToRemove then hands each file history to it. Settings changed afterwards reach the
 * calculator only after initCalculater runs again. Equality, ordering and hashing use the same
 * seven settings.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class LimitVersionOverTimeRetentionPolicy implements RetentionPolicy, Serializable, Cloneable,
		Comparable<LimitVersionOverTimeRetentionPolicy> {

	private static final long serialVersionUID = 6830033867218742428L;
	/**
	 * Spacings that Range treats specially: 0 keeps every version in a band, and -1 marks every
	 * version in it for removal.
	 */
	public static final int UNLIMITED_VERSIONS = 0;
	public static final int NO_VERSIONS = -1;

	private TimeZone timeZone = TimeZone.getDefault();
	private long lastModified;
	/**
	 * Starts at the last-week default of 15 minutes; here it is only stored, compared and printed.
	 */
	private int backupFrequency = Default.LAST_WEEK;
	private int lastWeekInterval = Default.LAST_WEEK;
	private int lastNinetyDaysInterval = Default.LAST_NINETY_DAYS;
	private int lastYearInterval = Default.LAST_YEAR;
	private int prevYearInterval = Default.PREV_YEAR;
	private boolean keepDeleted = Default.KEEP_DELETED;
	private int keepDeletedInterval = Default.KEEP_DELETED_MINUTES;

	/**
	 * Not serialized and not copied by clone, so a deserialized or cloned policy needs
	 * initCalculater before getVersionsToRemove.
	 */
	protected transient LimitVersionOverTimeCalculator calculator;

	@Override
	public Object clone() {
		LimitVersionOverTimeRetentionPolicy o = new LimitVersionOverTimeRetentionPolicy();
		load(o);
		return o;
	}

	/**
	 * Copies every setting except the calculator; clone fills a fresh base-class instance this
	 * way.
	 */
	protected void load(LimitVersionOverTimeRetentionPolicy o) {
		o.timeZone = this.timeZone;
		o.lastModified = this.lastModified;
		o.backupFrequency = this.backupFrequency;
		o.lastWeekInterval = this.lastWeekInterval;
		o.lastNinetyDaysInterval = this.lastNinetyDaysInterval;
		o.lastYearInterval = this.lastYearInterval;
		o.prevYearInterval = this.prevYearInterval;
		o.keepDeleted = this.keepDeleted;
		o.keepDeletedInterval = this.keepDeletedInterval;
	}

	/**
	 * Compares field by field in a fixed order. timeZone and lastModified are not compared, so
	 * policies that differ only in those compare as 0, are equal, and share a hashCode.
	 */
	public int compareTo(LimitVersionOverTimeRetentionPolicy o) {
		int result = new Integer(backupFrequency).compareTo(o.backupFrequency);
		if (result != 0)
			return result;
		result = new Integer(lastWeekInterval).compareTo(o.lastWeekInterval);
		if (result != 0)
			return result;
		result = new Integer(lastNinetyDaysInterval).compareTo(o.lastNinetyDaysInterval);
		if (result != 0)
			return result;
		result = new Integer(lastYearInterval).compareTo(o.lastYearInterval);
		if (result != 0)
			return result;
		result = new Integer(prevYearInterval).compareTo(o.prevYearInterval);
		if (result != 0)
			return result;
		result = new Boolean(keepDeleted).compareTo(o.keepDeleted);
		if (result != 0)
			return result;
		result = new Integer(keepDeletedInterval).compareTo(o.keepDeletedInterval);
		if (result != 0)
			return result;
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof LimitVersionOverTimeRetentionPolicy) {
			LimitVersionOverTimeRetentionPolicy p = (LimitVersionOverTimeRetentionPolicy) o;
			int compare = compareTo(p);
			return compare == 0;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(backupFrequency, lastWeekInterval, lastNinetyDaysInterval, lastYearInterval,
				prevYearInterval, keepDeleted, keepDeletedInterval);
	}

	/**
	 * Fixes the calculator to this date and the current settings, replacing any earlier one.
	 */
	public void initCalculater(Date date) {
		this.calculator = new LimitVersionOverTimeCalculator(this, date, timeZone, lastWeekInterval,
				lastNinetyDaysInterval, lastYearInterval, prevYearInterval);
	}

	/**
	 * Returns 0 until initCalculater has run; the same holds for getBeginningOfPrevYear.
	 */
	public long getEndOfDay() {
		return calculator != null ? calculator.getEndOfDay() : 0L;
	}

	public long getBeginningOfPrevYear() {
		return calculator != null ? calculator.getBeginningOfPrevYear() : 0L;
	}

	/**
	 * Fewer than two versions yields an empty unmodifiable list without touching the calculator;
	 * otherwise the calculator must already exist. reset clears state left by a previous file,
	 * since ranges finished without extras are not reset.
	 */
	public Collection<VersionData> getVersionsToRemove(FileHistory fileHistory) {
		int numVersions = fileHistory.getNumVersions();
		if (numVersions <= 1) {
			return Collections.emptyList();
		}
		calculator.reset();
		ArrayList<VersionData> versionDatas = fileHistory.getAllVersionDatas();
		Collection<VersionData> toRemove = calculator.getVersionsToRemove(versionDatas);
		return toRemove;
	}

	/**
	 * True only for a deleted version when keepDeleted is off and the version is at least
	 * keepDeletedInterval minutes old, measured against the current clock rather than the
	 * calculator's date. With the 10080-minute default, a deleted version stamped 8 days ago is
	 * 11520 minutes old and is removed.
	 */
	public boolean shouldRemovedDeletedFile(SecureFileVersion secureFileVersion) {
		Version version = secureFileVersion.getVersion();
		if (version.isDeleted() && !keepDeleted) {
			long timestamp = version.getTimestamp();
			long duration = System.currentTimeMillis() - timestamp;
			double durationInMinutes = duration / 1000.0 / 60;
			if (durationInMinutes >= keepDeletedInterval) {
				return true;
			}
		}
		return false;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public int getBackupFrequency() {
		return backupFrequency;
	}

	public void setBackupFrequency(int backupFrequency) {
		this.backupFrequency = backupFrequency;
	}

	public void setLastWeekInterval(int lastWeekLimit) {
		this.lastWeekInterval = lastWeekLimit;
	}

	public int getLastWeekInterval() {
		return lastWeekInterval;
	}

	public void setLastNinetyDaysInterval(int last90DaysLimit) {
		this.lastNinetyDaysInterval = last90DaysLimit;
	}

	public int getLastNinetyDaysInterval() {
		return lastNinetyDaysInterval;
	}

	public void setLastYearInterval(int lastYearLimit) {
		this.lastYearInterval = lastYearLimit;
	}

	public int getLastYearInterval() {
		return lastYearInterval;
	}

	public void setPrevYearInterval(int prevYearLimit) {
		this.prevYearInterval = prevYearLimit;
	}

	public int getPrevYearInterval() {
		return prevYearInterval;
	}

	public boolean isKeepDeleted() {
		return keepDeleted;
	}

	public void setKeepDeleted(boolean keepDeleted) {
		this.keepDeleted = keepDeleted;
	}

	public int getKeepDeletedInterval() {
		return keepDeletedInterval;
	}

	public void setKeepDeletedInterval(int keepDeletedMinutes) {
		this.keepDeletedInterval = keepDeletedMinutes;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		builder.append("timeZone=");
		builder.append(timeZone != null ? timeZone.getDisplayName() + " (" + timeZone.getID() + ")" : null);
		builder.append(", lastModified=");
		builder.append(lastModified);
		builder.append(", keepDeleted=");
		builder.append(keepDeleted);
		builder.append(", keepDeletedInterval=");
		builder.append(keepDeletedInterval);
		builder.append(", last90DaysInterval=");
		builder.append(lastNinetyDaysInterval);
		builder.append(", lastWeekInterval=");
		builder.append(lastWeekInterval);
		builder.append(", lastYearInterval=");
		builder.append(lastYearInterval);
		builder.append(", prevYearInterval=");
		builder.append(prevYearInterval);
		builder.append(", backupFrequency=");
		builder.append(backupFrequency);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Spacings are in minutes: 15 for the last week, one day for the last 90 days, one week for
	 * the last year and 30 days before that. Deleted files are kept by default, and 7 days applies
	 * once keeping is turned off.
	 */
	public interface Default {

		// default intervals are in minutes
		int LAST_WEEK = 15;
		int LAST_NINETY_DAYS = 24 * 60;
		int LAST_YEAR = 7 * 24 * 60;
		int PREV_YEAR = 30 * 24 * 60;
		boolean KEEP_DELETED = true;
		int KEEP_DELETED_MINUTES = 7 * 24 * 60; // 7 days
	}
}
