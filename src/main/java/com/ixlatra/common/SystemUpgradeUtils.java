package com.ixlatra.common;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class SystemUpgradeUtils {

    private static final Logger log = LoggerFactory.getLogger(SystemUpgradeUtils.class, "Upgrade:: ");

    public static class AlreadyInProgressException extends Exception {

        private static final long serialVersionUID = -3894231360666101998L;
    }

    public static class InvalidUpgradeFileException extends Exception {

        private static final long serialVersionUID = 5868898866473051503L;

        public InvalidUpgradeFileException() {}

        public InvalidUpgradeFileException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public InvalidUpgradeFileException(final String message) {
            super(message);
        }

        public InvalidUpgradeFileException(final Throwable cause) {
            super(cause);
        }

    }

    /**
     * When invoked, will cleanup upgrade downloads and installations. By default one previous
     * upgrade is kept.
     * <p>
     * This method deletes the oldest numerically named files and sub-directories under the upgradePath,
     * keeping the newest ones.
     */
    public static void cleanOldUpgrades() {

        // The path property must be set. The number of old upgrades to keep defaults to 1.
        final String upgradePath = SystemProperties.getRequired("c42.upgrade.path");
        final int keep = SystemProperties.getOptionalInt("c42.upgrade.numOldUpgradesToKeep", 1);

        if (log.isDebugEnabled()) {
            log.debug("Cleanup, upgradePath={}, keep={}", new Object[] { upgradePath, keep });
        }

        // Nothing to clean, but we're ok here.
        final File upgradePathFile = new File(upgradePath);
        // A missing, non-directory or unreadable path counts as nothing to clean, not as an error.
        if (!upgradePathFile.exists() || !upgradePathFile.isDirectory() || !upgradePathFile.canRead()) {
            return;
        }

        // Find a list of matching files
        final File[] upgradeFiles = upgradePathFile.listFiles();
        // A TreeSet sorts ascending, so iteration visits the oldest, numerically smallest version
        // first. A name like "007" parses to 7 but fails the v.toString() match below, so it is
        // never deleted.
        final Set<Long> versions = new TreeSet<Long>();
        if (upgradeFiles != null) {
            for (final File current : upgradeFiles) {
                final String name = current.getName();
                try {
                    final long v = Long.parseLong(name);
                    versions.add(v); // should never be dupes
                } catch (final NumberFormatException e) {
                    // not an upgrade version, skip it
                }
            }
        }

        // Perform deletions
        int deleteCount = versions.size() - keep;
        if (deleteCount < 1) {
            return;
        }

        final Iterator<Long> iter = versions.iterator();
        // A failed delete still counts toward deleteCount, so only the oldest versions are tried
        // and the newest ones are kept; the undeletable one stays beside them.
        while (iter.hasNext() && deleteCount >= 1) {
            final Long v = iter.next();
            iter.remove();
            for (final File current : upgradeFiles) {
                if (current.getName().equals(v.toString())) {
                    final boolean success = FileUtility.deleteAll(current);
                    if (success) {
                        if (log.isTraceEnabled()) {
                            log.trace("Deleted {}", new Object[] { current.getName() });
                        }
                    } else {
                        log.warn("Unable to cleanup file '{}'.", new Object[] { current.getName() });
                    }
                    --deleteCount;
                    // File names are unique within a directory, so the first match is the only
                    // match.
                    break;
                }
            }
        }
    }
}
