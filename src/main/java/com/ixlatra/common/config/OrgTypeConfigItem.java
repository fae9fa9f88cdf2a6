/*
 * A string config item holding an OrgType name, with a typed getter and case-insensitive checks
 * for three of the types.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.OrgType;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class OrgTypeConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = -2897433384425818257L;
    private static final Logger log = LoggerFactory.getLogger(OrgTypeConfigItem.class.getName());

    public OrgTypeConfigItem() {
        super();
    }

    public OrgTypeConfigItem(OrgType tc) {
        super(tc.name());
    }

    public OrgType get() {
        try {
            // valueOf needs the exact name: a stored "enterprise" fails here and get() returns
            // CONSUMER, even though isEnterprise() reports true.
            return OrgType.valueOf(super.getValue());

        } catch (final Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("" + e.getMessage(), e);
            return OrgType.CONSUMER;
        }
    }

    public boolean isConsumer() {
        // The constant's name is the receiver, so a null stored value simply gives false.
        return OrgType.CONSUMER.name().equalsIgnoreCase(getValue());
    }

    public boolean isBusiness() {
        return OrgType.BUSINESS.name().equalsIgnoreCase(getValue());
    }

    public boolean isEnterprise() {
        return OrgType.ENTERPRISE.name().equalsIgnoreCase(getValue());
    }
}
