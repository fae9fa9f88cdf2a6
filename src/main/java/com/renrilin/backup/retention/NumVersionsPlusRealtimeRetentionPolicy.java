/*
 * Decides which versions of one file history to drop. Versions newer than the real-time cut-off
 * are kept, and each earlier calendar day keeps only its newest version until a set number of days
 * is reached; everything older is removed. getVersionsToRemove walks the history newest to oldest,
 * tracking the current day's kept version and a count of kept days, and returns the removals
 * oldest first.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * Keeps every version newer than the real time timestamp plus a number of end of day versions; all other versions are
 * removed.
 */
public class NumVersionsPlusRealtimeRetentionPolicy extends BasicNumVersionsRetentionPolicy {
    private static final long serialVersionUID = -4620337802598388216L;

    public static final int UNLIMITED_VERSIONS_IND = -1;

    /**
     * Number of distinct days, counted back from the newest version before realTimeTimestamp, that
     * keep one version each.
     */
    private final int numberOfEndOfDayVersions;
    /**
     * Versions timestamped at or after this value are not removed while the day count is still
     * below numberOfEndOfDayVersions.
     */
    private final long realTimeTimestamp;

    public NumVersionsPlusRealtimeRetentionPolicy(boolean unlimitedVersion, int numVersions, boolean keepDeleted,
        int keepDeletedMinutes, int numberOfEndOfDayVersions, long realTimeTimestamp) {
        super(unlimitedVersion, numVersions, keepDeleted, keepDeletedMinutes);
        this.numberOfEndOfDayVersions = numberOfEndOfDayVersions;
        this.realTimeTimestamp = realTimeTimestamp;
    }

    @Override
    public Collection<VersionData> getVersionsToRemove(FileHistory fileHistory) {
        ArrayList<VersionData> versionsToRemove = new ArrayList<VersionData>();
        // The unlimited setting from the base class skips the whole walk, so nothing is removed.
        if (isUnlimitedVersions()) {
            return versionsToRemove;
        }

        VersionData endOfDayVersionData = null;
        int endOfDayVersionCount = 0;

        ArrayList<VersionData> fileVersions = fileHistory.getAllVersionDatas();
        // The size check counts empty versions too; with as many or fewer versions than kept days,
        // nothing is removed.
        if (fileVersions.size() > numberOfEndOfDayVersions) {
            // walk from newest to oldest
            Collections.reverse(fileVersions);

            VersionData vd = null;
            for (int vix = 0; vix < fileVersions.size(); vix++) {
                vd = fileVersions.get(vix);
                // Empty versions are skipped: never kept as a day's version and never added to the
                // removals.
                if (!vd.isEmpty()) {
                    long vdts = vd.getTimestamp();
                    if (endOfDayVersionCount < numberOfEndOfDayVersions) {
                        if (vdts < realTimeTimestamp) {
                            // Walking newest first, the first version seen on a day is that day's
                            // latest and becomes its kept version; later ones on the same day are
                            // older and removed. Example with two days kept, newest first: v5
                            // after the cut-off, v4 and v3 on day 3, v2 on day 2, v1 on day 1. v5
                            // is kept, v4 is kept (count 1), v3 is removed, v2 is kept (count 2)
                            // and v1 is removed.
                            if (endOfDayVersionData != null) {
                                Date vdd = new Date(vd.getTimestamp());
                                Date eovd = new Date(endOfDayVersionData.getTimestamp());

                                if (Time.isSameDay(vdd, eovd)) {
                                    versionsToRemove.add(vd);
                                } else {
                                    // a different day, so this version starts a new end of day version
                                    endOfDayVersionData = null;
                                }
                            }

                            if (endOfDayVersionData == null) {
                                endOfDayVersionData = vd;
                                endOfDayVersionCount++;
                            }
                        }
                    } else {
                        // Once the day quota is full, every remaining non-empty version is removed
                        // without checking the cut-off.
                        versionsToRemove.add(vd);
                    }
                }
            }
        }
        // Restores oldest-first order, so the example yields v1 then v3.
        Collections.reverse(versionsToRemove);
        return versionsToRemove;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", numberOfEndOfDayVersions = ").append(numberOfEndOfDayVersions);
        buffer.append(", realTimeTimestamp = ").append(realTimeTimestamp);
        buffer.append("]");
        return buffer.toString();
    }
}
