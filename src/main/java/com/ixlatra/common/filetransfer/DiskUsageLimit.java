package com.ixlatra.common.filetransfer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.DiskSpaceInformationProvider;

import java.io.File;

/**
 * A DiskUsageLimit is to be used when limiting the amount of disk space used on a volume.
 */
public class DiskUsageLimit implements IFileTransferLimit {

    private static final Logger log = LoggerFactory.getLogger(DiskUsageLimit.class);

    private final File mountPointFile;
    private final long diskUsageLimit;
    private final double spaceComparisonModifier;
    private final DiskSpaceInformationProvider diskSpaceInformationProvider;

    /**
     * Constructs a DiskUsageLimit for use with the space limiting of file transfers on a particular
     * volume.
     *
     * @param mountPointPath
     *            The path that defines the mount point of the volume we're checking
     * @param diskUsageLimit
     *            The limit on the amount of disk space allowed on this volume.
     * @param spaceComparisonModifier
     *            A factor applied to the requested byte count in {@link #isExceedingLimit(long)}.
     */
    public DiskUsageLimit(final String mountPointPath, final long diskUsageLimit,
            final double spaceComparisonModifier) {
        this.mountPointFile = new File(mountPointPath);
        this.diskUsageLimit = diskUsageLimit;
        this.spaceComparisonModifier = spaceComparisonModifier;
        this.diskSpaceInformationProvider = new DiskSpaceInformationProvider();
    }

    /**
     * Lets the space provider be supplied. mountPointFile is null here, so the provider is queried
     * with null.
     */
    DiskUsageLimit(final DiskSpaceInformationProvider spaceInformationProvider, final long diskUsageLimit, final double spaceComparisonModifier) {
        this.diskSpaceInformationProvider = spaceInformationProvider;
        this.diskUsageLimit = diskUsageLimit;
        this.spaceComparisonModifier = spaceComparisonModifier;
        this.mountPointFile = null;
    }


    @Override
    public boolean isExceedingLimit(final long bytes) {
        // Used space is read fresh on every call, not cached.
        final long usedSpaceInBytes = diskSpaceInformationProvider.getUsedSpaceInBytes(mountPointFile);
        // The requested bytes are scaled by the modifier and truncated toward zero. For example,
        // 1000 bytes with 1.5 gives 1500, and 999 with 0.5 gives 499.
        final long bytesToAllowFor = (long) (bytes * spaceComparisonModifier);
        // Only strictly over the limit counts. For example, used 9000 plus 1000 against a limit of
        // 10000 is false, and 1001 would be true.
        final boolean rc = (usedSpaceInBytes + bytesToAllowFor) > diskUsageLimit;
        log.debug("bytes={}, bytesToAllowFor={}, usedSpaceInBytes={}, result={}, limit={}",
                bytes, bytesToAllowFor, usedSpaceInBytes, rc, this);
        return rc;
    }

    @Override
    public boolean isExceedingLimitForFile(final long bytes) {
        final long usedSpaceInBytes = diskSpaceInformationProvider.getUsedSpaceInBytes(mountPointFile);
        // A single file is compared unscaled, so the modifier has no effect here.
        final long bytesToAllowFor = bytes; // no modifier for a single file
        final boolean rc = (usedSpaceInBytes + bytesToAllowFor) > diskUsageLimit;
        log.debug("bytes={}, bytesToAllowFor={}, usedSpaceInBytes={}, result={}, limit={}",
                bytes, bytesToAllowFor, usedSpaceInBytes, rc, this);
        return rc;
    }

    @Override
    public String toString() {
        return "[DiskUsageLimit " +
                "diskUsageLimit=" + diskUsageLimit +
                ", spaceComparisonModifier=" + spaceComparisonModifier +
                ", mountPointPath=" + (mountPointFile == null ? "null" : mountPointFile.getPath()) +
                "];";
    }
}
