/*
 * Holds relative paths to the vars script, one for Windows and one for every other system.
 */
package com.ixlatra.service;

public interface CPServiceConstant {
    
    /*
     * Vars
     */
    public static final String  VARS_FILE_NAME_WINDOWS  = "bin/vars.bat";
    public static final String  VARS_FILE_NAME_OTHER    = "bin/vars.sh";
    
}
