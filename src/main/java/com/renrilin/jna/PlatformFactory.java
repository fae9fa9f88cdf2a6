/*
 * Chooses and builds the Platform implementation for the running OS as reported by
 * SystemProperties. getPlatform switches on the OS family and maps Solaris to SolarisPlatform
 * only. The typed getters return an instance only when the OS matches, and null otherwise. The two
 * Solaris getters tell the classic and OpenSolaris variants apart through SolarisUtils, which
 * itself calls getPlatform and runs uname.
 */
package com.renrilin.jna;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

public class PlatformFactory {

    private static final Logger log = LoggerFactory.getLogger(PlatformFactory.class.getName());

    /**
     * 
     * @return Platform specific subclass of {@link AbstractPlatform} or null if platform has not been implemented
     */
    public static Platform getPlatform() {
        Os os = SystemProperties.getOs();

        // Each call builds a new instance, so callers should keep the result instead of calling
        // again.
        switch (os) {
            case Linux:
                return new LinuxPlatform();
            case Macintosh:
                return new DarwinPlatform();
            case Solaris:
                return new SolarisPlatform();
            default:
                return null;
        }
    }

    public static LinuxPlatform getLinuxPlatform() {
        return SystemProperties.getOs() == Os.Linux ? new LinuxPlatform() : null;
    }

    public static DarwinPlatform getDarwinPlatform() {
        DarwinPlatform rv = null;
        try {
                // Throwable is caught so that errors as well as exceptions raised while building
                // DarwinPlatform are logged, and null is returned instead.
                rv = SystemProperties.getOs() == Os.Macintosh ? new DarwinPlatform() : null;
        } catch (Throwable e) {
            DebugException de = new DebugException("Exception loading DarwinPlatform " + e, e);
            log.warn(de.getMessage(), de);
        }
        return rv;
    }
    
    public static SolarisPlatform getSolarisPlatform() {
        SolarisPlatform rv = null;
        try {
            // getOSVersion returns Other on non-Solaris systems, so this test fails there and null
            // results without running uname.
            if (SolarisUtils.getOSVersion(SystemProperties.getOs()).equals(OsVersion.Solaris)) {
                rv = new SolarisPlatform();
            }
        } catch (PlatformException pe) {
            log.info("Exception determining Solaris version", pe);
        }
        return rv;
    }

    public static OpenSolarisPlatform getOpenSolarisPlatform() {
        OpenSolarisPlatform rv = null;
        try {
            // Same as above, but it matches only when the uname version marks OpenSolaris; a
            // PlatformException while detecting it is logged and yields null.
            if (SolarisUtils.getOSVersion(SystemProperties.getOs()).equals(OsVersion.OpenSolaris)) {
                rv = new OpenSolarisPlatform();
            }
        } catch (PlatformException pe) {
            log.info("Exception determining Solaris version", pe);
        }
        return rv;
    }
}
