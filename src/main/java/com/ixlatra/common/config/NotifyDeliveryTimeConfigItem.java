/*
 * A string config item that stores a NotifyDeliveryTime by its enum name and reads and writes it
 * as the enum.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.CPConstant;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class NotifyDeliveryTimeConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 3071968868970120034L;
    private static final Logger log = LoggerFactory.getLogger(NotifyDeliveryTimeConfigItem.class.getName());

    public NotifyDeliveryTimeConfigItem() {
        super();
    }

    public NotifyDeliveryTimeConfigItem(CPConstant.NotifyDeliveryTime value) {
        super(value.name());
    }

    public CPConstant.NotifyDeliveryTime get() {
        try {
            // Any failure, including a null or wrongly cased name, is logged and replaced by ANY,
            // so callers always get a value.
            return CPConstant.NotifyDeliveryTime.valueOf(super.getValue());
        } catch (final Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("" + e.getMessage(), e);
            return CPConstant.NotifyDeliveryTime.ANY;
        }
    }

    public void set(CPConstant.NotifyDeliveryTime status) {
        // Stores the exact enum name, which get() reads back without loss.
        super.setValue(status.name());
    }

}
