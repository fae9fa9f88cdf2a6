package com.ixlatra.service;

import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.utils.Os;

import java.io.File;

/**
 * The JVM options file that starts the service: the service ini on Windows, bin/run.conf read by
 * the start scripts elsewhere (both relative to the install directory).
 */
public class ServiceJavaOptionUpdaterFactory {

    private ServiceJavaOptionUpdaterFactory() {
    }

    public static JavaOptionUpdater getJavaOptionUpdater(Os os) {
        if (Os.Windows.equals(os)) {
            return new JavaOptionUpdater(new File(CPService.getAppBaseName() + "Service.ini"));
        }
        return new JavaOptionUpdater(new File("bin/run.conf"));
    }
}
