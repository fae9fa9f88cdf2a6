/*
 * Launches the upgrade window after putting SWT on the library path and installing the shared text
 * source; the first argument, trimmed, is passed on as the latest version.
 */
package com.ixlatra.desktop;

import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.util.SWTPathUtil;

public class UpgradeUI {

    private static final Logger log = LoggerFactory.getLogger(UpgradeUI.class.getName());

    public static void main(String[] args) {
        SWTPathUtil.addSwtToPath("./");
        Text.setInstance(CPText.getTextInstance());

        try {
            String latestVersion = "";
            if (args.length > 0) {
                latestVersion = args[0].trim();
            }
            new UpgradeUIApp(latestVersion);
            // Reached once the constructor returns; halt ends the JVM at once without running
            // shutdown hooks.
            Runtime.getRuntime().halt(0);
        } catch (Throwable e) {
            log.warn("Unexpected in main() " + e, e);
        }
    }

}
