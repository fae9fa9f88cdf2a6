/*
 * Launcher entry points that pass their arguments unchanged to CPDesktop; main logs that it was
 * called first.
 */
package com.ixlatra.desktop;

import com.renrilin.logging.SystemOut;

/**
 * A simple wrapper/launcher for CPDesktop.
 */
public class CPDesktopWrapper {

    public static void secondaryMain(String[] args) {
        CPDesktop.secondaryMain(args);
    }

    public static void main(String[] args) throws Throwable {
        SystemOut.info(CPDesktopWrapper.class, "main", "CPDesktopWrapper.main() called");
        CPDesktop.main(args);
    }
}
