package com.renrilin.test;

import com.renrilin.lang.NativeLibraryLoader;

/**
 * For use when a native library needs to be added to the java library path.
 */
public class TestLibPath {
    /**
     * Adds ../c42_lib/ to the java library path. Does no verification of the user's intentions.
     */
    public static void addTestDir() {
        // Relative path, so it resolves against the process working directory.
        String testDir = "../c42_lib/";
        System.out.println("Adding test lib dir. " + testDir);
        NativeLibraryLoader.appendToPath(testDir);
    }
}
