package com.renrilin.backup.manifest;

/**
 * A simple helper class to get the file names used throughout the Manifest structures of a backup.
 * 
 */
public interface IArchiveFileNames {

    /**
     * These names use a "~" prefix and are not built from PREFIX, so changing PREFIX leaves them
     * unchanged.
     */
    interface LegacyFileNames {
        public final static String TX_LOG_NAME = "~tl";
        public final static String FILE_MANIFEST_NAME = "~fmf";
        public final static String FMF_INDEX_NAME = "~fmfx";
        public final static String FMF_PARENT_CHILD_NAME = "~fmfp";

        public final static String FILE_HISTORY_DATA_FILE_NAME = "~hdf";
        public final static String BACKUP_PATHS_NAME = "~bp";

        public final static String BLOCK_MANIFEST_NAME = "~bmf";
        /**
         * Gives "~bmf.prst".
         */
        public final static String BLOCK_LOOKUP_PERSIST_NAME = BLOCK_MANIFEST_NAME + ".prst";
        public final static String BLOCK_DATA_FILE_NAME = "~bdf";

        public final static String STATE_NAME = "~s";

        public final static String PROPERTIES_NAME = ".properties";
        
        public final static String FILE_TODOS_NAME = "~ft";
    }

    /**
     * Every current name below is built from this, for example TX_LOG_NAME is "cptl". Changing it
     * renames every archive file.
     */
    String PREFIX = "cp";

    /** Transaction Log. */
    String TX_LOG_NAME = PREFIX + "tl";

    String FILE_MANIFEST_NAME = PREFIX + "fmf";

    /**
     * The FMF names chain off FILE_MANIFEST_NAME, giving "cpfmfx", "cpfmfp" and "cpfmfs".
     */
    String FMF_INDEX_NAME = FILE_MANIFEST_NAME + "x";

    String FMF_PARENT_CHILD_NAME = FILE_MANIFEST_NAME + "p";

    /** Any stats dealing with the file manifest. */
    String FMF_STATS_NAME = FILE_MANIFEST_NAME + "s";

    /** History data file. */
    String HISTORY_DATA_FILE_NAME = PREFIX + "hdf";

    String BLOCK_MANIFEST_NAME = PREFIX + "bmf";

    String BLOCK_DATA_FILE_NAME = PREFIX + "bdf";

    /** Backup Paths. */
    String BACKUP_PATHS_NAME = PREFIX + "bp";

    /** Retention Policy. */
    String RETENTION_POLICY_NAME = PREFIX + "rp";

    /** Prefix for any files that hold a list of files. */
    String MULTI_FOLDER_PREFIX = PREFIX + "bf";

    /** Archive properties. */
    String PROPERTIES_NAME = PREFIX + ".properties";

    /** Prefix for file coming from the same app that we are connecting to (related paths), cpsbfp.XXXX # */
    String RELATED_PATHS_PREFIX = PREFIX + "sbfp.";

    /** Backup Log. */
    String LOG_NAME = PREFIX + ".log";

    /** File todo list used to determine what needs to be processed */
    String FILE_TODOS_NAME = PREFIX + "ft";

    /** File todo list used by a global server to broadcast backup info to the device */
    String GLOBAL_FILE_TODOS_NAME = PREFIX + "gft";

    String SCAN_STATS_NAME = PREFIX + "ss";

}
