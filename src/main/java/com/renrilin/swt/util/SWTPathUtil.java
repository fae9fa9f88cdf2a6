/*
 * Finds the SWT jar for the running platform and adds it to the class path at run time through
 * ClassPathHacker. If c42.library.path is set, it must name an existing directory, and the jar is
 * taken from that directory's subfolder for the OS code. Otherwise the given path is used, or lib/
 * when none is given. A 64-bit JVM loads swt-64.jar and any other loads swt.jar.
 */
package com.renrilin.swt.util;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.logging.SystemOut;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

public class SWTPathUtil {

    private static final String DEFAULT_LIB = "lib/";

    public static final void addSwtToPath() {
        addSwtToPath(null);
    }

    public static final void addSwtToPath(String swtLibPath) {
        String path = null;
        String c42LibPath = SystemProperties.getOptional("c42.library.path");
        if (LangUtils.hasValue(c42LibPath)) {
            File libPath = new File(c42LibPath);
            if (libPath.exists() && libPath.isDirectory()) {
                Os os = SystemProperties.getOs();
                path = libPath.getAbsolutePath() + File.separator + os.getCode() + File.separator;
            } else {
                throw new DebugRuntimeException("SWTPathUtil:: c42.library.path does not exists! c42LibPath="
                        + c42LibPath);
            }
        } else {
            // The path is joined directly to the jar name, so it must end with a separator, as
            // lib/ does.
            path = LangUtils.hasValue(swtLibPath) ? swtLibPath : DEFAULT_LIB;
        }
        File jarFile = new File(path + (SystemProperties.isArch64bit() ? "swt-64.jar" : "swt.jar"));
        SystemOut.info(SWTPathUtil.class, "addSwtToPath", "Loading " + jarFile + ", exists=" + jarFile.exists());
        ClassPathHacker.addFile(jarFile);
    }
}
