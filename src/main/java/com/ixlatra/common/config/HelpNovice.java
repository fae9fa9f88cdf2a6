package com.ixlatra.common.config;

/**
 * Help shown to a new user; HelpNoviceConfigItem stores the ones already shown by name.
 */
public enum HelpNovice {
    WELCOME, INTRO, STILL_RUNNING
}
