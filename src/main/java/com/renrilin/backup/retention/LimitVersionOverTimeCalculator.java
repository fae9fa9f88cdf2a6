package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.VersionData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

public class LimitVersionOverTimeCalculator {
	private static final Logger log = LoggerFactory.getLogger(LimitVersionOverTimeCalculator.class.getName());

	// Durations in milliseconds
	private interface Duration {
		/**
		 * Eight days: 8 × 86,400,000 ms. YEAR is 365 days.
		 */
		long WEEK = 691200000L; // eight days
		long NINETY_DAYS = 7776000000L;
		long YEAR = 31536000000L;
	}

	/**
	 * Extra versions of one interval, in the order added. numToKeep is how many of them
	 * distributeExtras keeps.
	 */
	private class Slice extends ArrayList<VersionData> {
		private static final long serialVersionUID = 6602875557903635500L;

		// ------------------------------- FIELDS ---------------------------------
		private int numToKeep;

		// ----------------------- GETTERS AND SETTERS ----------------------------

		public int getNumToKeep() {
			return numToKeep;
		}

		public void incrementNumToKeep() {
			numToKeep++;
		}

		public boolean hasMoreAvailableVersions() {
			return size() > numToKeep;
		}

		@Override
		public String toString() {
			return "Slice [numToKeep=" + numToKeep + ", " + super.toString() + "]";
		}

	}

	private String msg(String m) {
		return "LVOT:: " + m + "; " + this;
	}

	private class Range {
		// ------------------------------- FIELDS ---------------------------------
		private final long beginningOfRange;
		private final long interval;
		private final long numVersionsToKeep;

		private ArrayList<Slice> slices;

		private int numVersionsKept;
		private int numExtraVersions;

		/**
		 * MAX_VALUE makes the first version added always start a new slice.
		 */
		private long startOfSlice = Long.MAX_VALUE; // ts of start of slice range
		private Slice slice;

		// ---------------------------- CONSTRUCTORS ------------------------------

		public Range(long beginningOfRange_ms, long durationOfRange_ms, int intervalBetweenVersions_minutes) {
			this.beginningOfRange = beginningOfRange_ms;
			// Multiplying by 60L widens to long before the product can overflow an int.
			this.interval = intervalBetweenVersions_minutes * 60L * 1000L;

			// Calculate numVersions (to keep) per range
			if (this.interval > 0) {
				var quotient = durationOfRange_ms / this.interval;
				var remainder = durationOfRange_ms % this.interval;

				// remainder means an extra "interval" on the end
				this.numVersionsToKeep = quotient + ((remainder > 0) ? 1 : 0);
			} else {
				// no limit!
				this.numVersionsToKeep = Long.MAX_VALUE;
			}

			reset();
		}

		/**
		 * Additional year ranges reuse the interval and quota of the range they extend.
		 */
		public Range(long beginningOfRange_ms, Range previousYearsRange) {
			this.beginningOfRange = beginningOfRange_ms;
			this.interval = previousYearsRange.interval;
			this.numVersionsToKeep = previousYearsRange.numVersionsToKeep;

			reset();
		}

		// ------------------------------ METHODS ---------------------------------
		public long getBeginningOfRange() {
			return this.beginningOfRange;
		}

		public int getNumExtraVersions() {
			return this.numExtraVersions;
		}

		public void reset() {
			this.slices = new ArrayList<Slice>();
			this.numVersionsKept = 0;
			this.numExtraVersions = 0;

			this.startOfSlice = Long.MAX_VALUE;
			this.slice = null;
		}

		/**
		 * Add a new version to this range
		 *
		 * @param version
		 *            assumed to be under the correct range. Assumes is one of
		 *            the oldest items when tired vs. newer items in the same
		 *            range (slice)
		 */
		public void addVersion(VersionData version) {
			if (this.interval <= 0) {
				if (log.isTraceEnabled())
					log.trace(msg("Version skipped, UNLIMITED: " + version));
				return; // early return
			}

			var ts = version.getTimestamp();
			boolean first = false;
			// Versions arrive newest first. One older than the current slice start is the first
			// seen in a new interval and is always kept. Later ones in the same interval become
			// extras in that interval's Slice, so within a Slice index 0 is the newest.
			if (ts < this.startOfSlice) { // past slice boundary or first one, then keep
				first = true;
				// Slices are aligned to beginningOfRange plus whole intervals. With the range
				// starting at 0, an interval of 900,000 ms (15 minutes) and ts 2,000,000,
				// numIntervals is 2 and the slice starts at 1,800,000.
				var numIntervals = (ts - this.beginningOfRange) / this.interval;
				this.startOfSlice = this.beginningOfRange + (this.interval * numIntervals);
				this.slice = null;
				this.numVersionsKept++;
			} else {
				if (this.slice == null) {
					this.slice = new Slice();
					this.slices.add(this.slice);

					if (log.isTraceEnabled()) {
						log.trace(msg("New slice: " + tod(ts) + "; " + version));
					}
				}
				this.slice.add(version);
				this.numExtraVersions++;
			}
			if (log.isTraceEnabled())
				log.trace(msg("Version added: " + ((first) ? "first" : ((this.slice != null) ? this.slice.size() : "na")) + ", " + tod(ts) + "; "
						+ version));
		}

		/**
		 * First versions of each interval are never removed here, even when they alone exceed the
		 * quota; only extras are. The finally always resets, so a range is flushed at most once
		 * per pass.
		 */
		public void appendVersionsToRemove(ArrayList<VersionData> toRemove) {
			try {
				if (this.interval <= 0) {
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: UNLIMITED"));
					return;
				}

				if (this.numVersionsKept + this.numExtraVersions <= this.numVersionsToKeep) {
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: NO EXTRA"));
					return;
					}
				// Else, extras to handle

				if (this.numVersionsKept >= this.numVersionsToKeep) {
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: AT LIMIT"));
					// Then nothing to keep, remove all
					int numSlices = this.slices.size();
					for (var i = 0; i < numSlices; i++) {
						var slice = this.slices.get(i);
						toRemove.addAll(slice);
					}
				} else {
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: ROOM FOR MORE"));
					// Else, need to keep some, choose which from each slice
					distributeExtras(toRemove);
				}
			} finally {
				reset();
			}
		}

		/**
		 * Hands out the remaining quota one keep per slice in rounds, newest slice first, until
		 * the quota is met or no slice has versions left. Setting i to -1 restarts the round at
		 * slice 0 after the loop increment.
		 */
		private void distributeExtras(ArrayList<VersionData> toRemove) {
			// Bump up the numToKeep for all slices. Loop through until
			// all keeps are used up, or there are no more versions (per
			// slice) to keep
			var extrasRemain = false;
			int numSlices = this.slices.size();
			for (var i = 0; i < numSlices; i++) {
				if (this.numVersionsKept >= this.numVersionsToKeep) {
					break; // early termination of outer loop
				}
				var slice = this.slices.get(i);
				var hasMore = slice.hasMoreAvailableVersions();
				if (hasMore) {
					extrasRemain = true;
					slice.incrementNumToKeep();
					this.numVersionsKept++;
				} // else skip this slice

				// If at end, check for opportunity to continue
				if (i == numSlices - 1) {
					if (!extrasRemain) {
						break;
					}
					// Else, reset and keep trying
					extrasRemain = false;
					i = -1;
				}
			}

			// Now remove extra versions from each slice
			for (var i = 0; i < numSlices; i++) {
				var slice = this.slices.get(i);
				var totalNumExtraVersions = slice.size();
				var numToKeep = slice.getNumToKeep();
				// With no keep, the whole slice goes. With one keep, only the final entry, the
				// oldest extra, stays. Otherwise keeps are spread across the slice.
				if (numToKeep == 0) {
					// Wasn't chosen to keep, remove all
					toRemove.addAll(slice);
				} else if (numToKeep == 1 && (totalNumExtraVersions > 1)) {
					// Only keeping one, keep the last one, remove rest
					for (var j = 0; j < totalNumExtraVersions - 1; j++) {
						VersionData version = slice.get(j);
						toRemove.add(version);
					}
				} else { // numToKeep > 1 (so different calc), need to choose
							// which to keep
							// viz. 0, 5, 10, +-x
					var numToRemove = totalNumExtraVersions - numToKeep;
					if (numToRemove > 0) {
						var numLeft = totalNumExtraVersions;
						var numLeftToKeep = numToKeep;
						var count = 0;
						// Keeps evenly spaced extras, every numLeft/numLeftToKeep-th one. With 10
						// extras and 3 to keep, indices 2, 5 and 9 are kept and the other 7
						// removed.
						var nextVersionNum = numLeft / numLeftToKeep;
						for (var j = 0; j < totalNumExtraVersions; j++) {
							VersionData version = slice.get(j);
							count++;
							numLeft--;
							// Once all keeps are chosen, every remaining extra is removed.
							if (count < nextVersionNum || numLeftToKeep <= 0) { // remove
								toRemove.add(version);
							} else { // keep
								numLeftToKeep--;
								count = 0;
								if (numLeftToKeep > 0) { // avoid div by zero
									nextVersionNum = numLeft / numLeftToKeep;
								}
							}
						}
					}
				}
			}
		}

		// ---------------- OBJECT IMPLEMENTATION ----------------
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Range[ ");
			builder.append("beginningOfRange=").append(tod(this.beginningOfRange));
			builder.append(", interval=").append(this.interval);
			builder.append(", numVersionsToKeep=").append(this.numVersionsToKeep);
			builder.append(", numVersionsKept=").append(this.numVersionsKept);
			builder.append(", numExtraVersions=").append(this.numExtraVersions);
			builder.append(", startOfSlice=").append((this.startOfSlice == Long.MAX_VALUE) ? "NA" : tod(this.startOfSlice));
			builder.append(", #slices=").append(this.slices.size());
			builder.append("]");
			return builder.toString();
		}

		private String msg(String m) {
			return "LVOT:: " + m + "; " + this;
		}

	}

	// ------------------------------- FIELDS ---------------------------------
	private final long endOfDay; // end of today
	private final long beginningOfPrevYear; // min date we care about

	private final ArrayList<Range> ranges;

	// ---------------------------- CONSTRUCTORS ------------------------------
	public LimitVersionOverTimeCalculator(Date date, TimeZone timeZone, int lastWeekInterval, int lastNinetyDaysInterval, int lastYearInterval,
			int prevYearInterval) {
		this.ranges = new ArrayList<Range>();

		var endOfDayDate = Time.getEndOfDayDatePart(date, false, timeZone);
		this.endOfDay = endOfDayDate.getTime();

		var beginningOfLastWeek = this.endOfDay - Duration.WEEK;
		var beginningOfLast90 = this.endOfDay - Duration.NINETY_DAYS;
		var beginningOfLastYear = this.endOfDay - Duration.YEAR;
		this.beginningOfPrevYear = this.endOfDay - (2 * Duration.YEAR);

		var lastWeek = new Range(beginningOfLastWeek, Duration.WEEK, lastWeekInterval);
		var last90 = new Range(beginningOfLast90, Duration.NINETY_DAYS - Duration.WEEK, lastNinetyDaysInterval);
		var lastYear = new Range(beginningOfLastYear, Duration.YEAR - Duration.NINETY_DAYS, lastYearInterval);
		var prevYear = new Range(this.beginningOfPrevYear, Duration.YEAR, prevYearInterval);

		this.ranges.add(lastWeek);
		this.ranges.add(last90);
		this.ranges.add(lastYear);
		this.ranges.add(prevYear);

		log.info(msg("LimitVersionOverTimeCalculator(): date=" + date + ", endOfDayDate=" + endOfDayDate + ", timeZone=" + timeZone.getDisplayName() + " (" + timeZone.getID() + ")"));
	}

	// ------------------------------ METHODS ---------------------------------
	public long getEndOfDay() {
		return endOfDay;
	}

	public long getBeginningOfPrevYear() {
		return beginningOfPrevYear;
	}

	public void reset() {
		for (final Range range : ranges) {
			range.reset();
		}
	}

	/**
	 * versionDatas must be non-empty and ordered oldest first, since get(0) is taken as the oldest
	 * and the walk runs from the end. Year ranges added here stay for later calls; reset does not
	 * remove them.
	 */
	public Collection<VersionData> getVersionsToRemove(ArrayList<VersionData> versionDatas) {
		var toRemove = new ArrayList<VersionData>();

		// We need ranges of timeRangeToKeepInVersions(last week), last 90
		// days, last year, and previous year. This will grow to
		// accommodate more than 1 year of history as appropriate. Then
		// starting with current version and go backwards to determine
		// how much to keep within those ranges
		addYearsIfNecessary(versionDatas);

		// Iterate newest -> oldest over the VersionDatas, putting each in
		// the appropriate range.
		var rangeIndex = 0;
		var range = this.ranges.get(rangeIndex);

		// Iterate over in reverse order, add to range & date slices
		var it = versionDatas.listIterator(versionDatas.size());
		outer: while (it.hasPrevious()) {
			VersionData versionData = it.previous();
			long ts = versionData.getTimestamp();

			// Push to correct range
			if (ts < range.getBeginningOfRange()) {
				// Flush current range (if anything to flush)
				if (range.getNumExtraVersions() > 0) {
					range.appendVersionsToRemove(toRemove);
				} // Else, none to flush, not in filter
				// Skips ranges that hold no versions. Ranges must be ordered newest first for this
				// to work.
				do {
					rangeIndex++;
					if (rangeIndex >= this.ranges.size()) {
						// Versions older than every range are left out of both keeping and
						// removal.
						log.warn(msg("Range index greater than #ranges! rangeIndex=" + rangeIndex));
						break outer; // stop everything
					}
					range = this.ranges.get(rangeIndex);
				} while (ts < range.getBeginningOfRange());
			}
			// Add to range
			range.addVersion(versionData);
		}

		// Flush final range (if anything to flush)
		if (range.getNumExtraVersions() > 0) {
			range.appendVersionsToRemove(toRemove);
		} // Else, none to flush, not in filter

		return toRemove;
	}

	private void addYearsIfNecessary(ArrayList<VersionData> versionDatas) {
		// Check if the oldest version data is older than the latest range data. If so, add
		// enough year ranges to cover it.
		VersionData oldestVersion = versionDatas.get(0);
		long ts = oldestVersion.getTimestamp();

		Range lastRange = this.ranges.get(this.ranges.size() - 1);
		if (ts < lastRange.getBeginningOfRange()) {
			// Adds whole years from the current last range. If the oldest version is 1.5 years
			// before it, ceil gives 2 ranges, at 1 and 2 years before its start.
			var numToAdd = (int) Math.ceil((double) (lastRange.getBeginningOfRange() - ts) / (double) Duration.YEAR);
			for (var i = 0; i < numToAdd; i++) {
				var beginningOfYear = lastRange.getBeginningOfRange() - ((1 + i) * Duration.YEAR);
				Range prevYear = new Range(beginningOfYear, lastRange);
				this.ranges.add(prevYear);
			}
		}
	}

	// ------------ OBJECT IMPLEMENTATION ------------
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(LangUtils.getClassShortName(getClass())).append("[ ");
		builder.append("endOfDay=").append(tod(this.endOfDay));
		builder.append(", ranges=(").append(this.ranges.size()).append(")").append(this.ranges);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Date.toString uses the JVM default zone, not the policy's.
	 */
	private static String tod(long ts) {
		return new Date(ts).toString();
	}
}
