package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManifestRemoval {

    private static final Logger log = LoggerFactory.getLogger(ManifestRemoval.class.getName());

    /**
     * This ensures that the file matches our expected path format.
     */
    public static final Pattern VALID_ARCHIVE_SUFFIX = Pattern.compile("/\\d+?$");

    /**
     * See {@link #removeManifest(String, SoftDeleteCode, boolean)}.
     */
    public static void removeManifest(String manifestPath, boolean softDelete, boolean logNonExistence) {
        // True maps to DELETED. False maps to null, which means a hard delete.
        SoftDeleteCode softDeleteCode = (softDelete ? SoftDeleteCode.DELETED : null);
        removeManifest(manifestPath, softDeleteCode, logNonExistence);
    }

    /**
     * See {@link #removeManifest(String, SoftDeleteCode, boolean)}.
     */
    public static void removeManifest(String manifestPath, boolean softDelete, SoftDeleteCode softDeleteCode,
        boolean logNonExistence) {
        // The code is dropped when softDelete is false. A true flag with a null code also
        // hard-deletes.
        SoftDeleteCode code = null;
        if (softDelete) {
            code = softDeleteCode;
        }
        removeManifest(manifestPath, code, logNonExistence);
    }

    /**
     * Entry point for checking and deleting a manifest. Checks that the path matches our expected archive path format.
     * If it does, it will be soft deleted or deleted.
     * 
     * @param manifestPath
     * @param softDeleteCode
     *            Whether or not to soft-delete the manifest.
     * @param logNonExistence
     *            If we want to log when the directory doesn't exist.
     */
    public static void removeManifest(String manifestPath, SoftDeleteCode softDeleteCode, boolean logNonExistence) {
        // Made absolute first, so a relative name is checked against its full resolved path.
        File manifestDir = new File(manifestPath).getAbsoluteFile();

        // Separators are normalised to '/' so the pattern applies. The path must end in '/' plus
        // digits: ".../backup/42" passes, ".../backup/abc" does not.
        Matcher m = VALID_ARCHIVE_SUFFIX.matcher(FileUtility.fixSeparators(manifestDir.getAbsolutePath()));
        if (!m.find()) {
            log.warn("Could not remove computer backup directory. It doesn't match our path format: " + manifestDir);
            return;
        }

        // The format check runs before the existence check, so a badly named missing directory
        // still logs the format warning.
        if (!manifestDir.exists()) {
            if (logNonExistence) {
                log.warn("Could not remove computer backup directory.  It doesn't exist: " + manifestDir);
            }
            return;
        }

        // A null code deletes recursively. Failures are only logged, never thrown.
        if (softDeleteCode != null) {
            softDelete(manifestDir, softDeleteCode);
        } else {
            if (FileUtility.deleteAll(manifestDir)) {
                log.info("Deleted backup directory: " + manifestDir);
            } else {
                log.warn("Could not delete backup directory: " + manifestDir);
            }
        }
    }

    /**
     * Attempts to move the directory passed in with a name based on this archive to an appropriate location.
     */
    protected static void softDelete(File manifestDir, SoftDeleteCode softDeleteCode) {
        // Move the files
        if (!manifestDir.exists()) {
            return;
        }

        File softDeleteDir = null;
        int count = 0;
        long startTs = Time.getNowInMillis();
        // Names look like "dir.CODE.millis". On a clash the millis go up by one, e.g. ".1000",
        // then ".1001". The 101st candidate throws before it is checked, so at most 100 names are
        // tried.
        do {
            softDeleteDir = new File(manifestDir + "." + softDeleteCode + "." + startTs);
            count++;
            // Increment in case we hit an existing one.
            startTs += 1;
            if (count > 100) {
                throw new RuntimeException("Failed to get a soft delete dir! count=" + count + ", manifestDir="
                    + manifestDir + ", softDeleteCode=" + softDeleteCode);
            }
        } while (softDeleteDir.exists());

        if (!FileUtility.ensurePath(softDeleteDir)) {
            log.warn("Cannot move backup directory.  Failed to ensure soft delete dir: " + softDeleteDir);
            return;
        }

        // A failed rename leaves the directory where it was and only logs.
        if (manifestDir.renameTo(softDeleteDir)) {
            log.info("Moved files from " + manifestDir + " to " + softDeleteDir);
        } else {
            log.warn("Backup directory move failed. Attemped to move from " + manifestDir + " to " + softDeleteDir);
        }
    }

    public static void main(String[] args) {
        removeManifest("testmanifest", SoftDeleteCode.DELETED, false);
    }

}
