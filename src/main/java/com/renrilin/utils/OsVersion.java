/*
 * Enumerates a fixed set of operating system releases plus an Other constant.
 */
package com.renrilin.utils;

public enum OsVersion {
    WindowsVista,
    WindowsXp,
    MacTiger,
    MacLeopard,
    Solaris,
    OpenSolaris,
    Other
}
