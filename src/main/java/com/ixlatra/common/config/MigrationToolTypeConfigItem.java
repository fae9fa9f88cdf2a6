/*
 * Config item that stores a migration tool type as its enum constant name and converts it back on
 * read. getType falls back to USMT with a logged warning when the stored text is not a valid
 * constant name. isUSMT compares case-insensitively.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.MigrationToolType;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * An implementation of ConfigItem used for
 * the flag representing the tool type used on
 * a migration.
 */
public class MigrationToolTypeConfigItem<T extends String> extends ConfigItem<String>   {

    private static final long serialVersionUID = -7124941431101185008L;

    private final static Logger log = LoggerFactory.getLogger(MigrationToolTypeConfigItem.class);

    /**
     * Leaves the value to the base class's no-arg default.
     */
    public MigrationToolTypeConfigItem() {
    }

    public MigrationToolTypeConfigItem(MigrationToolType type) {
        super(type.name());
    }

    public MigrationToolType getType() {
        // Enum.valueOf is case-sensitive and throws on null or unknown names. So "usmt" falls back
        // here, even though isUSMT accepts it.
        try {
            return MigrationToolType.valueOf(super.getValue());
        } catch (Throwable t) {
            // Built only so the warning carries a stack trace; it is never thrown.
            Exception e = new DebugException("Unable to read config item! " + this);
            log.warn(e.getMessage(), e);
            return MigrationToolType.USMT;
        }
    }

    public boolean isUSMT() {
        // Calling equalsIgnoreCase on the constant's name means a null value returns false instead
        // of throwing.
        return MigrationToolType.USMT.name().equalsIgnoreCase(getValue());
    }

}
