/*
 * Tells classic Solaris apart from OpenSolaris by reading the version field that uname reports
 * through PlatformFactory.getPlatform.
 */
package com.renrilin.jna;

import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;

public class SolarisUtils {

    private static final Logger log = LoggerFactory.getLogger(SolarisUtils.class.getName());
    
    /**
     * 
     * @return OsVersion.Other if the {@link Os} parameter is NOT set to {@link Os.Solaris}
     * @throws PlatformException
     */
    public static OsVersion getOSVersion(Os os) throws PlatformException {
        // Non-Solaris systems return Other at once, without building a platform or calling native
        // code.
        if (os != Os.Solaris) {
            return OsVersion.Other;
        }

        Platform platform = PlatformFactory.getPlatform();
        Utsname rv = platform.uname();
        OsVersion osVersion = OsVersion.Solaris;
        // Lowercased so the prefix checks ignore case; for example "SNV_x" becomes "snv_x" and is
        // taken as OpenSolaris.
        String version = rv.getVersion().toLowerCase();

        if (version.startsWith("snv")) {
            log.info("Detected OpenSolaris");
            osVersion = OsVersion.OpenSolaris;

        } else if (version.startsWith("generic")) {
            log.info("Detected generic Solaris");
            osVersion = OsVersion.Solaris;

        } else {
            // Any other version string falls back to Solaris, the default set above, and is only
            // logged.
            log.info("Unexpected version string: " + version + ", returning generic Solaris");
        }

        return osVersion;
    }
}
