package com.ixlatra.common;

/**
 * Tool used to migrate user settings; stored by name in MigrationToolTypeConfigItem.
 */
public enum MigrationToolType {
    USMT
}
