/*
 * Checks that a setting given on the command line is answered by the DesktopProperties built from
 * it but is never written to the saved conf file, while a setter call during the same run is
 * saved. The test points user.home and the common data folder at a temporary folder under the dev
 * build environment. It then reads the file back through a second instance, and the finally block
 * resets those system properties.
 */
package com.ixlatra.desktop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrilin.utils.AppUtil;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.SystemProperty;
import com.renrilin.utils.SystemPropertyValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DesktopPropertiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A command-line setting answers for its run only; a setting saved during the run is stored. */
    @Test
    public void commandLineSettingIsNotStored() {
        String userHome = System.getProperty("user.home");
        // the dev data folder setting moves the conf file into the temporary folder
        String folder = tmp.getRoot().getPath();
        System.setProperty("user.home", folder);
        System.setProperty(SystemProperty.BUILD_ENV, SystemPropertyValues.BUILD_ENV_DEV);
        System.setProperty(SystemProperty.COMMON_DATA_FOLDER, folder);
        // Called only after the three system properties are set, and again in the finally block
        // once they are reset, so that each time it reads the current values.
        SystemProperties.init();
        try {
            DesktopProperties props = new DesktopProperties(AppUtil.getCommandLineProperties(new String[] { "servicePort=7443" }));
            props.setLocale("fr");

            // Built with null, it has no command-line settings and so shows only what the file
            // holds: the saved locale, and no servicePort.
            DesktopProperties stored = new DesktopProperties(null);
            assertNull("servicePort stored in " + stored.getFileName(), stored.getProperty(DesktopProperty.SERVICE_PORT));
            assertEquals("fr", stored.getLocale());
            assertEquals(7443, props.getServicePort());
        } finally {
            System.setProperty("user.home", userHome);
            System.clearProperty(SystemProperty.BUILD_ENV);
            System.clearProperty(SystemProperty.COMMON_DATA_FOLDER);
            SystemProperties.init();
        }
    }
}
