/*
 * Holds a service config's migration settings as config items, each keyed by its ConfigId string.
 * The defaults are migration off, a frequency of seven, empty load-state and scan-state argument
 * strings, and the USMT tool type. toString lists all six items in declaration order.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.MigrationToolType;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.google.common.annotations.VisibleForTesting;

/**
 * Service config migration settings.
 */
public class MigrationConfig implements IConfigComponent {
    /**
     * If instances are Java-serialized, changing this id makes older serialized copies unreadable.
     */
    private static final long serialVersionUID = -3004608263202887280L;

    /**
     * Public so tests can compare against the frequency default without repeating the number.
     */
    @VisibleForTesting
    public static final int DEFAULT_FREQUENCY_DAYS = 7;

    @ConfigId("migrationEnabled")
    public ConfigItem<Boolean> migrationEnabled = new ConfigItem<>(false);

    @ConfigId("migrationFrequency")
    public ConfigItem<Integer> migrationFrequency = new ConfigItem<>(DEFAULT_FREQUENCY_DAYS);

    /**
     * The only item created with no default value.
     */
    @Deprecated
    @ConfigId("migrationLastBackupMs")
    public ConfigItem<Long> migrationLastBackupMs = new ConfigItem<>();

    /**
     * Both command-line argument items start as empty strings rather than unset.
     */
    @ConfigId("migrationCmdLineArgsLoadState")
    public ConfigItem<String> migrationCmdLineArgsLoadState = new ConfigItem<>("");

    @ConfigId("migrationCmdLineArgsScanState")
    public ConfigItem<String> migrationCmdLineArgsScanState = new ConfigItem<>("");

    /**
     * Stores the enum constant's name, e.g. "USMT", as a string. Read it back through getType or
     * isUSMT.
     */
    @ConfigId("migrationToolType")
    public MigrationToolTypeConfigItem<String> migrationToolType = new MigrationToolTypeConfigItem<>(MigrationToolType.USMT);

    @Override
    public String toString() {
        // Each item is appended through its own string form, so the output depends on ConfigItem's
        // toString.
        final StringBuilder sb = new StringBuilder();
        sb.append("MigrationConfig[");
        sb.append("migrationEnabled=").append(migrationEnabled);
        sb.append(", migrationFrequency=").append(migrationFrequency);
        sb.append(", migrationLastBackupMs=").append(migrationLastBackupMs);
        sb.append(", migrationCmdLineArgsLoadState=").append(migrationCmdLineArgsLoadState);
        sb.append(", migrationCmdLineArgsScanState=").append(migrationCmdLineArgsScanState);
        sb.append(", migrationToolType=").append(migrationToolType);
        sb.append("]");
        return sb.toString();
    }
}
