package com.renrilin.backup.util;

// TODO - this isn't the ideal solution; need to pass in units, 
// i.e. how many empty bytes each of these clients are using or 
// how many empty files each of these clients may be in possession of.
public class BackupUsageStatValidator {

    public static final int MAX_FILES = 100000000;
    /**
     * The L on the first factor keeps the product in long. In int it would overflow. The value is
     * 10^15, i.e. 1,000,000,000,000,000.
     */
    public static final long MAX_BYTES = 1000L * 1000 * 1000 * 1000 * 1000;

    private BackupUsageStatValidator() {
    }

    /**
     * Both checks are inclusive at each end: 0 and the maximum are valid, and negatives are not.
     */
    public static boolean isValidNumBytes(long numBytes) {
        return numBytes >= 0 && numBytes <= MAX_BYTES;
    }

    public static boolean isValidNumFiles(long numFiles) {
        return numFiles >= 0 && numFiles <= MAX_FILES;
    }
}
