package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * Why a destination is out of space for an archive.
 */
public class OutOfSpaceStats implements Serializable {

    private static final long serialVersionUID = -5923620383656346455L;

    public enum OutOfSpaceReason {
        FREE_SPACE_LIMIT_REACHED, ALLOTTED_CAPACITY_REACHED, INSUFFICIENT_COMPACT_SPACE, DATA_FILE_TOO_LARGE, QUOTA_REACHED
    }

    private final OutOfSpaceReason reason;

    /** The capacity allotted to the archive when that was the limit, else 0. */
    private long allotted;

    public OutOfSpaceStats(OutOfSpaceReason reason) {
        this.reason = reason;
    }

    public OutOfSpaceReason getReason() {
        return reason;
    }

    public void setAllotted(long allotted) {
        this.allotted = allotted;
    }

    /**
     * A quota set by the authority (hosted destination) rather than by this destination's own space.
     */
    public boolean isAuthorityDrivenQuota() {
        return reason == OutOfSpaceReason.QUOTA_REACHED;
    }

    @Override
    public String toString() {
        return "OutOfSpaceStats[reason=" + reason + (allotted > 0 ? ", allotted=" + allotted : "") + "]";
    }
}
