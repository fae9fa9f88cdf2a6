package com.ixlatra.service;

/**
 * Constants for expected command line arguments and environment variables.
 *
 */
public interface CommandLineProperty {
    /**
     * The first five are command line argument names. USER_NAME, USER_HOME and ARGS carry the CP_
     * prefix used for environment variable names.
     */
    public static final String CONFIG = "config";
    public static final String VERSION = "version";
    public static final String COMMAND = "command";
    public static final String LICENSE = "license";
    public static final String WAIT_FOR_CUSTOM = "waitForCustom";

    /**
     * USER_NAME contains the name of the user.
     */
    public static final String USER_NAME = "CP_USER_NAME";
    /**
     * USER_HOME contains the home directory of the user.
     */
    public static final String USER_HOME = "CP_USER_HOME";
    public static final String ARGS = "CP_ARGS";
    public static final String RETAIN_LOCATION = "retainLocation";
}
