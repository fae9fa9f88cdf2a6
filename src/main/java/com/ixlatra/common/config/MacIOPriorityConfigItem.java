/*
 * A string config item that stores a MacIOPriority by its enum name and reads and writes it as the
 * enum.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.io.MacIOPriority;

public class MacIOPriorityConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 8714953515880860367L;
    private static final Logger log = LoggerFactory.getLogger(MacIOPriorityConfigItem.class.getName());

    public MacIOPriorityConfigItem() {
        super();
    }

    public MacIOPriorityConfigItem(MacIOPriority priority) {
        super(priority.name());
    }

    public MacIOPriority get() {
        try {
            // valueOf is case-sensitive; a null, empty or unmatched stored value lands in the
            // catch, which logs a warning carrying a DebugException and returns IOPOL_THROTTLE.
            return MacIOPriority.valueOf(super.getValue());

        } catch (final Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("" + e.getMessage(), e);
            return MacIOPriority.IOPOL_THROTTLE;
        }
    }

    public void set(MacIOPriority priority) {
        super.setValue(priority.name());
    }

}
