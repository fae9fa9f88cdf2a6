/*
 * Stores a data de-duplication mode as the enum constant's name in a string config item and turns
 * it back into the enum on demand.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * This config item wraps the DataDeDuplication enum. It carries around a string value that is
 * transformed to and from the enum.
 */
public class DataDeDuplicationConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 8931373416479096259L;

    private static final Logger log = LoggerFactory.getLogger(DataDeDuplicationConfigItem.class
            .getName());

    public DataDeDuplicationConfigItem() {
        super();
    }

    public DataDeDuplicationConfigItem(DataDeDuplication d) {
        super(d.name());
    }

    /**
     * valueOf throws on a null or unknown name; any such failure is logged with this item's text
     * and AUTOMATIC, the same default BackupSetConfig uses, is returned.
     */
    public DataDeDuplication get() {
        try {
            return DataDeDuplication.valueOf(super.getValue());
        } catch (Throwable t) {
            // Default case
            DebugException e = new DebugException("Unable to read DataDeDuplicationConfigItem! "
                + this);
            log.warn("" + e.getMessage(), e);
            return DataDeDuplication.AUTOMATIC;
        }
    }

    /**
     * Stores the constant's name, so get parses it back exactly.
     */
    public void set(DataDeDuplication d) {
        super.setValue(d.name());
    }
}
