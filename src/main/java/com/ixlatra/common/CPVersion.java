package com.ixlatra.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * This class provides static access to the version of CP.
 * 
 * The version is expressed as a long value.
 * Currently it is set to a timestamp of the number of milliseconds since January 1, 1970, 00:00:00.000 GMT.
 */
public class CPVersion {

    /**
     * Provides timestamp version numbers for key releases.
     * 
     */
    public interface Release {
        public long M20 = 1231130849047L;
        public long M21 = 1231227744094L;
        public long M22_R02 = 1244688987125L;
        public long M24 = 1268066820719L;
        public long V301 = 1296150374530L;
        public long V303 = 1300223300091L;        
    }

    /**
     * The version number
     */
    private static final long VERSION_TIMESTAMP = 1332824401321L;
    /**
     * Has the same value as Release.V303. No code here changes the minimum.
     */
    private static final long MIN_VER_TIMESTAMP = 1300223300091L;

    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";
    public static final String DISPLAY_FORMAT = "M.d.yyyy";
    
    /**
     * Starts at the build timestamp; setVersion can replace it at run time.
     */
    private static long version = VERSION_TIMESTAMP;
    private static long minimumVersion = MIN_VER_TIMESTAMP;
    private static final String PRODUCT_VERSION = "3.2.1";

    public static long getVersion() {
        return version;
    }
    
    public static long getMinimumVersion() {
        return minimumVersion;
    }

    public static void setVersion(final long v) {
        version = v;
    }

    public static String asString() {
        return PRODUCT_VERSION + " - " + CPVersion.asString(getVersion());
    }

    /**
     * Gives "<millis> (<FORMAT in GMT>)". The Z field prints "+0000" because the zone is GMT.
     */
    public static String asString(final long lVersion) {
        final StringBuilder sb = new StringBuilder();
        sb.append(lVersion);
        sb.append(" (");
        sb.append(getVersionAsString(lVersion, FORMAT));
        sb.append(")");
        return sb.toString();
    }
    
    public static String getVersionAsString(final String format) {
        return getVersionAsString(getVersion(), format);
    }
   
    public static String getVersionAsString(final long lVersion, final String format) {
        // CPVersionUtil formats with its one shared GMT formatter under its lock.
        return CPVersionUtil.getVersionAsString(lVersion, format);
    } 
    
    @Deprecated
    public static String getVersionAsDisplayString(final long lVersion) {
        return getVersionAsString(lVersion, DISPLAY_FORMAT);
    }
    
    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }
    
    /** The client carries one product version. */
    public static String getClientProductVersion() {
        return PRODUCT_VERSION;
    }

    /** The build is numbered by its version timestamp. */
    public static String getBuildNumber() {
        return String.valueOf(getVersion());
    }

    public static String getProductVersionAndBuildVersion() {
        return getProductVersion() + " (" + getVersion() + ")";
    }

    /**
     * Matches one or more digits.
     */
    public static final Pattern PATTERN_NUMERIC_VERSION = Pattern.compile("\\d+");
    
    /**
     * Set values for product properties.
     * @args args[0] -> Output file to write properties to for ant processing
     * @throws Exception
     */
    public static void main(final String args[]) throws Exception {
        if (args.length > 0) {
            final Properties versionProps = new Properties();
            versionProps.setProperty("cp_version", "" + getVersion());
            versionProps.setProperty("cp_version_name", PRODUCT_VERSION);
            // The version timestamp as yyyyMMdd in GMT.
            versionProps.setProperty("cp_version_date", getVersionAsString("yyyyMMdd"));
            final OutputStream out = new FileOutputStream(args[0]);
            versionProps.store(out, "Version properties used by Ant and build scripts.");
            out.close();
            System.out.println("Output File: " + new File(args[0]).getAbsolutePath());
        }
        System.out.println("Version: " + asString());
    }

}
