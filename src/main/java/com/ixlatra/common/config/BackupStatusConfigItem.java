/*
 * Config item that stores a BackupStatus as its constant's name string. get and set convert
 * between the enum and the stored text.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupStatusConfigItem<T extends String> extends ConfigItem<String> {
    private static final long serialVersionUID = 3071968868970120034L;
    private static final Logger log = LoggerFactory.getLogger(BackupStatusConfigItem.class.getName());

    /**
     * Leaves the value at ConfigItem's default, which get then has to cope with.
     */
    public BackupStatusConfigItem() {
    }

    public BackupStatusConfigItem(CPRule.BackupStatus value) {
        super(value.name());
    }

    /**
     * Stored "SAFE" returns SAFE. Any value that valueOf rejects, including null or a misspelled
     * name, is caught and logged, and SAFE is returned in its place.
     */
    public CPRule.BackupStatus get() {
        try {
            return CPRule.BackupStatus.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("" + e.getMessage(), e);
            return CPRule.BackupStatus.SAFE; // assume a default
        }
    }

    public void set(CPRule.BackupStatus status) {
        super.setValue(status.name());
    }
}
