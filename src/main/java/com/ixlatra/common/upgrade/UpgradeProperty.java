/*
 * Defines property key names for upgrade settings, with a default value of 2 for keep.
 */
package com.ixlatra.common.upgrade;

public interface UpgradeProperty {
    String TO_VERSION = "toVersion";
    String KEEP = "keep";
    String MIN_VERSION = "minVersion";
    String COMMAND = "command";
    String PREFLIGHT_CLASSNAME = "preflightClassname";

    public interface Default {
        int KEEP = 2;
    }
}
