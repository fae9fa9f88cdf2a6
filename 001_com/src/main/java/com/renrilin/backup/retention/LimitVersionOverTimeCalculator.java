/*
 * Decides which backup versions of one file to delete under a thinning schedule that keeps recent
 * versions closely spaced and older ones more sparsely. The constructor lays out adjacent time
 * ranges that end at the end of the given day, newest first, and each range has its own spacing in
 * minutes. getVersionsToRemove expects an oldest-first list and walks it from newest to oldest,
 * handing each version to the range that covers it. Each Range buckets versions by its spacing,
 * keeps the newest version in each bucket and gathers the others in Slices, which are kept or
 * removed when the range is finished. Range state lasts between runs, so reset must be called
 * before each new list.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.VersionData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.TimeZone;

public class LimitVersionOverTimeCalculator {

	private static final Logger log = LoggerFactory.getLogger(LimitVersionOverTimeCalculator.class.getName());

	/**
	 * Lengths in milliseconds: WEEK is 8 days, NINETY_DAYS is 90 days and YEAR is 365 days, so the
	 * four ranges built from them span 8, 82, 275 and 365 days and meet without gaps.
	 */
	private interface Duration {

		long WEEK = 691200000L; // a week plus a day
		long NINETY_DAYS = 7776000000L;
		long YEAR = 31536000000L;
	}

	private final RetentionPolicy policy;
	private final boolean policyVersion2;
	private final boolean policyVersion3;
	private final long endOfDay;
	private final long beginningOfPrevYear;
	/**
	 * Ordered newest to oldest; getVersionsToRemove only moves forward through this list, and
	 * addYearsIfNecessary appends older years at its end.
	 */
	private final ArrayList<Range> ranges = new ArrayList<Range>();

	public LimitVersionOverTimeCalculator(RetentionPolicy policy, Date date, TimeZone timeZone, int lastWeekInterval,
			int lastNinetyDaysInterval, int lastYearInterval, int prevYearInterval) {
		this.policy = policy;
		this.policyVersion2 = policy instanceof LimitVersionOverTimeRetentionPolicy2;
		this.policyVersion3 = policy instanceof LimitVersionOverTimeRetentionPolicy3;
		Date endOfDayDate = Time.getEndOfDayDatePart(date, false, timeZone);
		this.endOfDay = endOfDayDate.getTime();
		long beginningOfLastWeek = endOfDay - Duration.WEEK;
		long beginningOfLast90 = endOfDay - Duration.NINETY_DAYS;
		long beginningOfLastYear = endOfDay - Duration.YEAR;
		this.beginningOfPrevYear = endOfDay - Duration.YEAR * 2;
		// 10080 minutes gives the 8-day week range ceil(691200000 / 604800000) = 2 buckets to
		// keep, while 11520 minutes makes one bucket cover the whole range, so only 1 is kept.
		if (policyVersion3 && lastWeekInterval * 60000L == 604800000L) { // a one-week interval becomes eight days
			lastWeekInterval = 11520;
			log.debug(msg("Policy Version 3: lastWeekInterval=" + lastWeekInterval));
		}
		Range lastWeek = new Range(beginningOfLastWeek, Duration.WEEK, lastWeekInterval);
		// Each range reaches back from the start of the next newer one; last90 starts 90 days
		// before endOfDay and lasts 82 days, ending where lastWeek begins.
		Range last90 = new Range(beginningOfLast90, Duration.NINETY_DAYS - Duration.WEEK, lastNinetyDaysInterval);
		Range lastYear = new Range(beginningOfLastYear, Duration.YEAR - Duration.NINETY_DAYS, lastYearInterval);
		Range prevYear = new Range(beginningOfPrevYear, Duration.YEAR, prevYearInterval);
		this.ranges.add(lastWeek);
		this.ranges.add(last90);
		this.ranges.add(lastYear);
		this.ranges.add(prevYear);
		log.info(msg("LimitVersionOverTimeCalculator(): date=" + date + ", endOfDayDate=" + endOfDayDate + ", timeZone="
				+ timeZone.getDisplayName() + " (" + timeZone.getID() + ")"));
	}

	public long getEndOfDay() {
		return endOfDay;
	}

	public long getBeginningOfPrevYear() {
		return beginningOfPrevYear;
	}

	public void reset() {
		for (Range range : this.ranges)
			range.reset();
	}

	/**
	 * Returns the versions to delete without changing the given list. Under policy version 2,
	 * deleted versions are ignored and an empty result comes back when none remain; otherwise the
	 * list must be non-empty because addYearsIfNecessary reads its first entry. A timestamp later
	 * than endOfDay still lands in the last-week range, since no range checks an upper bound.
	 */
	public Collection<VersionData> getVersionsToRemove(final ArrayList<VersionData> versionDatas) {
		ArrayList<VersionData> toRemove = new ArrayList<VersionData>();
		ArrayList<VersionData> versionDatasToUse = versionDatas;
		if (policyVersion2) {
			versionDatasToUse = excludeDeletedVersions(versionDatas);
			if (versionDatasToUse.isEmpty())
				return toRemove;
		}
		addYearsIfNecessary(versionDatasToUse);
		final int numRanges = ranges.size();
		int rangeIndex = 0;
		Range current = ranges.get(rangeIndex);
		// iterate backward, so last versions are first
		ListIterator<VersionData> it = versionDatasToUse.listIterator(versionDatasToUse.size());
		versionLoop: while (it.hasPrevious()) {
			VersionData version = it.previous();
			long timestamp = version.getTimestamp();
			if (timestamp < current.getBeginningOfRange()) { // if timestamp is before next range, finish current and start next
				// A range with no extras has nothing to remove and is left without a reset here,
				// which is why the caller resets the calculator before the next run.
				if (current.getNumExtraVersions() > 0) {
					current.appendVersionsToRemove(toRemove);
				}
				do {
					rangeIndex++;
					// Reached when a version is older than every range; it and all older versions
					// are then left out of the result.
					if (rangeIndex >= numRanges) {
						log.warn(msg("Range index greater than #ranges! rangeIndex=" + rangeIndex));
						// leave the loops as soon as possible!
						break versionLoop;
					}
					current = ranges.get(rangeIndex);
				} while (timestamp < current.getBeginningOfRange());
			}
			current.addVersion(version);
		}
		if (current.getNumExtraVersions() > 0) {
			current.appendVersionsToRemove(toRemove); // finish last range
		}
		// Under version 2, a result that would cover every remaining version drops its first
		// entry, which is the newest version found for removal.
		if (policyVersion2)
			toRemove = retainAtLeastOneVersion(toRemove, versionDatasToUse);
		return toRemove;
	}

	/**
	 * Works on a copy in the same order, so the caller's list keeps its deleted entries.
	 */
	private ArrayList<VersionData> excludeDeletedVersions(ArrayList<VersionData> versionDatas) {
		ArrayList<VersionData> copy = new ArrayList<VersionData>(versionDatas);
		Iterator<VersionData> iter = copy.iterator();
		while (iter.hasNext()) {
			VersionData versionData = iter.next();
			if (versionData.isDeleted()) {
				iter.remove();
			}
		}
		return copy;
	}

	private ArrayList<VersionData> retainAtLeastOneVersion(ArrayList<VersionData> toRemove,
			ArrayList<VersionData> versionDatas) {
		// Example: with 3 versions and 3 marked for removal, 2 are returned, so one version
		// survives.
		if (toRemove.size() > 0 && toRemove.size() >= versionDatas.size()) {
			toRemove.remove(0);
		}
		return toRemove;
	}

	/**
	 * When the first (oldest) version predates the last range, adds one-year ranges behind it with
	 * that range's spacing. Example: a version 1.2 years before that range's start gives ceil(1.2)
	 * = 2 new ranges reaching 2 years back. Added ranges stay for later calls, because reset
	 * clears only their counters.
	 */
	private void addYearsIfNecessary(ArrayList<VersionData> versionDatas) {
		VersionData firstVersion = versionDatas.get(0);
		long timestamp = firstVersion.getTimestamp();
		Range lastRange = ranges.get(ranges.size() - 1);
		if (timestamp < lastRange.getBeginningOfRange()) {
			int numNewYears = (int) Math.ceil((lastRange.getBeginningOfRange() - timestamp) / (double) Duration.YEAR);
			for (int i = 0; i < numNewYears; i++) {
				long beginningOfYear = lastRange.getBeginningOfRange() - Duration.YEAR * (i + 1);
				Range prevYear = new Range(beginningOfYear, lastRange);
				ranges.add(prevYear);
			}
		}
	}

	/**
	 * One time window from beginningOfRange up to the start of the next newer range. It receives
	 * versions newest first and keeps the first one that arrives in each bucket of the spacing.
	 * Later arrivals in the same bucket become extras in that bucket's Slice.
	 * appendVersionsToRemove then decides which extras stay, bounded by numVersionsToKeep for the
	 * whole window.
	 */
	private class Range {

		private final long beginningOfRange;
		private final long interval;
		private final long numVersionsToKeep;
		private ArrayList<Slice> slices;
		private int numVersionsKept;
		private int numExtraVersions;
		/**
		 * Start of the bucket holding the latest kept version; Long.MAX_VALUE means there is no
		 * bucket yet, so the next version always opens one.
		 */
		private long startOfSlice = Long.MAX_VALUE;
		private Slice slice;

		/**
		 * The parameter is a spacing in minutes, not a count per day. A positive spacing keeps
		 * ceil(duration / spacing) versions; for example, 15 minutes over the 8-day week gives
		 * 691200000 / 900000 = 768. NO_VERSIONS sets interval -1 and keeps none, while 0 or any
		 * other negative sets interval 0, meaning unlimited.
		 */
		public Range(long beginningOfRange, long durationMs, int maxVersionsPerDay) {
			this.beginningOfRange = beginningOfRange;
			if (maxVersionsPerDay > 0) {
				// number of minutes between versions
				this.interval = maxVersionsPerDay * 60000L;
				long quotient = durationMs / this.interval;
				long remainder = durationMs % this.interval;
				this.numVersionsToKeep = quotient + (remainder > 0 ? 1 : 0);
			} else if (maxVersionsPerDay == LimitVersionOverTimeRetentionPolicy.NO_VERSIONS) {
				this.interval = -1;
				this.numVersionsToKeep = 0;
			} else {
				this.interval = 0;
				this.numVersionsToKeep = Long.MAX_VALUE;
			}
			reset();
		}

		/**
		 * Used for added years: spacing and keep count are copied rather than recomputed from a
		 * duration.
		 */
		public Range(long beginningOfRangeMs, Range other) {
			beginningOfRange = beginningOfRangeMs;
			interval = other.interval;
			numVersionsToKeep = other.numVersionsToKeep;
			reset();
		}

		public long getBeginningOfRange() {
			return this.beginningOfRange;
		}
		
		public int getNumExtraVersions() {
			return numExtraVersions;
		}

		public void reset() {
			this.slices = new ArrayList<Slice>();
			numVersionsKept = 0;
			numExtraVersions = 0;
			startOfSlice = Long.MAX_VALUE;
			slice = null;
		}
		
		/**
		 * Unlimited ranges record nothing, so none of their versions is removed. NO_VERSIONS
		 * ranges put every version into one slice, because startOfSlice is never set for them.
		 */
		public void addVersion(VersionData version) {
			if (interval == 0) {
				if (log.isTraceEnabled())
					log.trace(msg("Version skipped, UNLIMITED: " + version));
				return;
			} else if (interval == -1) {
				if (log.isTraceEnabled())
					log.trace(msg("Version skipped, NO VERSIONS: " + version));
				addToSlice(version);
				return;
			}
			boolean first;
			long timestamp = version.getTimestamp();
			// A version older than the current bucket opens a new bucket aligned to
			// beginningOfRange. With 15-minute spacing from 00:00, 00:40 opens the 00:30 bucket
			// and is kept, 00:35 becomes an extra there, and 00:20 opens the 00:15 bucket and is
			// kept.
			if (timestamp < startOfSlice) {
				first = true;
				long numIntervals = (timestamp - beginningOfRange) / interval;
				startOfSlice = beginningOfRange + (interval * numIntervals);
				// Clearing slice makes the next extra open a fresh Slice for this bucket.
				slice = null;
				numVersionsKept++;
			} else {
				first = false;
				addToSlice(version);
			}
			if (log.isTraceEnabled())
				log.trace(msg("Version added: " + (first ? "first" : (slice != null ? slice.size() : "na")) + ", "
						+ tod(timestamp) + "; " + version));
		}

		private void addToSlice(VersionData version) {
			if (slice == null) {
				slice = new Slice();
				this.slices.add(slice);
				if (log.isTraceEnabled())
					log.trace(msg("New slice: " + tod(version.getTimestamp()) + "; " + version));
			}
			slice.add(version);
			numExtraVersions++;
		}

		/**
		 * Nothing is removed if kept and extra versions together fit numVersionsToKeep. All extras
		 * go if the kept bucket heads already fill it; otherwise distributeExtras shares the
		 * remaining room. The finally block resets the range so that it starts empty next time.
		 */
		public void appendVersionsToRemove(ArrayList<VersionData> toRemove) {
			try {
				if (interval == 0) {
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: UNLIMITED"));
					return;
				} else if (interval == -1) {
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: NO VERSIONS"));
					int numSlices = this.slices.size();
					for (int i = 0; i < numSlices; i++) {
						Slice slice = this.slices.get(i);
						toRemove.addAll(slice);
					}
					return;
				}
				if (numVersionsKept + numExtraVersions <= numVersionsToKeep) {
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: NO EXTRA"));
					// do nothing since there aren't any numExtraVersions to remove, all were kept
				} else if (numVersionsKept >= numVersionsToKeep) {
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: AT LIMIT"));
					// remove all extras, since numVersionsToKeep have already been kept
					int numSlices = this.slices.size();
					for (int i = 0; i < numSlices; i++) {
						Slice slice = this.slices.get(i);
						toRemove.addAll(slice);
					}
				} else { // room for more
					if (log.isTraceEnabled())
						log.trace(msg("AppendToRemove: ROOM FOR MORE"));
					distributeExtras(toRemove);
				}
			} finally {
				reset();
			}
		}

		/**
		 * The first pass grants keep slots one per slice in rounds, which spreads the room across
		 * all buckets instead of filling the newest ones first. It stops when the quota is met or
		 * a whole round grants nothing.
		 */
		private void distributeExtras(ArrayList<VersionData> toRemove) {
			// give 1 extra to each slice until either all are used up OR no slice has more versions
			boolean extrasRemain = false;
			int numSlices = this.slices.size();
			for (int i = 0;; i++) {
				if ((i >= numSlices) || (numVersionsKept >= numVersionsToKeep)) {
					if (!extrasRemain)
						break;
					extrasRemain = false;
					// Set to -1 so that the loop's i++ restarts the round at slice 0.
					i = -1; // reset counter so that we can go through list again
				} else {
					Slice slice = this.slices.get(i);
					boolean hasMore = slice.hasMoreAvailableVersions();
					if (hasMore) {
						extrasRemain = true;
						slice.incrementNumToKeep();
						numVersionsKept++;
					}
				}
			}
			for (int i = 0; i < numSlices; i++) {
				Slice slice = this.slices.get(i);
				int totalNumExtraVersions = slice.size();
				int numToKeep = slice.getNumToKeep();
				if (numToKeep == 0) {
					toRemove.addAll(slice);
				} else if (numToKeep == 1 && totalNumExtraVersions > 1) {
					for (int j = 0; j < totalNumExtraVersions - 1; j++) {
						VersionData version = slice.get(j);
						toRemove.add(version);
					}
				} else {
					// Spreads kept entries evenly. With 5 entries and 2 to keep, the step is 5/2 =
					// 2, so index 1 is kept; the step then becomes 3/1 = 3, so index 4 is kept,
					// and indices 0, 2 and 3 are removed.
					int numToRemove = totalNumExtraVersions - numToKeep;
					if (numToRemove > 0) {
						int numLeft = totalNumExtraVersions;
						int numLeftToKeep = numToKeep;
						int count = 0;
						int nextVersionNum = numLeft / numLeftToKeep;
						for (int j = 0; j < totalNumExtraVersions; j++) {
							VersionData version = slice.get(j);
							count++;
							numLeft--;
							if (count >= nextVersionNum && numLeftToKeep > 0) {
								numLeftToKeep--; // keep this one
								count = 0;
								if (numLeftToKeep > 0) {
									nextVersionNum = numLeft / numLeftToKeep;
								}
							} else {
								toRemove.add(version);
							}
						}
					}
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Range[ ");
			builder.append("beginningOfRange=").append(tod(beginningOfRange));
			builder.append(", interval=").append(interval);
			builder.append(", numVersionsToKeep=").append(numVersionsToKeep);
			builder.append(", numVersionsKept=").append(numVersionsKept);
			builder.append(", numExtraVersions=").append(numExtraVersions);
			builder.append(", startOfSlice=").append((startOfSlice == Long.MAX_VALUE) ? "NA" : tod(startOfSlice));
			builder.append(", #slices=").append(slices.size());
			builder.append("]");
			return builder.toString();
		}

		private String msg(String m) {
			return "LVOT:: " + m + "; " + this;
		}
	}

	/**
	 * Extras of one bucket in arrival order, newest first, plus how many of them distributeExtras
	 * keeps; hasMoreAvailableVersions caps that count at the slice size.
	 */
	private class Slice extends ArrayList<VersionData> {

		private static final long serialVersionUID = 6602875557903635500L;
		private int numToKeep;

		public int getNumToKeep() {
			return numToKeep;
		}

		public void incrementNumToKeep() {
			this.numToKeep++;
		}

		public boolean hasMoreAvailableVersions() {
			boolean hasMore = size() > numToKeep;
			return hasMore;
		}

		@Override
		public String toString() {
			return "Slice [numToKeep=" + numToKeep + ", " + super.toString() + "]";
		}
	}

	/**
	 * Appends the calculator's full state, every range included, and the string is built before
	 * the logger is called, whatever the level.
	 */
	private String msg(String m) {
		return "LVOT:: " + m + "; " + this;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(LangUtils.getClassShortName(getClass())).append("[ ");
		builder.append("policy=").append(policy);
		builder.append(", endOfDay=").append(tod(endOfDay));
		builder.append(", ranges=(").append(ranges.size()).append(")").append(ranges);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Date.toString formats in the JVM default time zone, not the policy's.
	 */
	private static String tod(long timestamp) {
		return new Date(timestamp).toString();
	}
}
