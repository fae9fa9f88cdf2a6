/*
 * Event base that carries the config item that raised it; AConfigItem sets the item through
 * setConfigItem, and getSource returns that same item.
 */
package com.renrilin.config;

import com.renrilin.event.IEvent;

/**
 * Trying to constrain the generic'ness a bit. See AConfigItem
 */
public abstract class AConfigItemModifiedEvent implements IEvent {
    private AConfigItem configItem;

    public void setConfigItem(AConfigItem config) {
        this.configItem = config;
    }

    public Object getSource() {
        return configItem;
    }

    public AConfigItem getConfigItem() {
        return configItem;
    }

    public String getName() {
        return getClass().getName();
    }
}
