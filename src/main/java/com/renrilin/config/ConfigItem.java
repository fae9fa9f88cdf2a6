package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * A config item is a dirt simple object holder. It is used when we need a first class value object to be added as a
 * child of an IConfigComponent. It must be Serializable.
 */
public class ConfigItem<T extends Serializable> extends AConfigItem {
    private static final long serialVersionUID = 7815599736060122378L;

    private static final Logger log = LoggerFactory.getLogger(ConfigItem.class.getName());

    private T value;

    public ConfigItem() {
    }

    public ConfigItem(T value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by value only; the locked and publish flags are ignored.
        if (obj instanceof ConfigItem) {
            ConfigItem them = (ConfigItem) obj;
            return LangUtils.equals(getValue(), them.getValue());
        }
        return super.equals(obj);
    }

    public T getValue() {
        return value;
    }

    /** @return this, to set locked/publish flags in sync with value/event. */
    public ConfigItem<T> setValue(T value) {
        final T v = value;
        // Null to null is no change: no event, and no warning even when locked.
        if (v == null && this.value == null) {
            return this;
        }

        if (!isLocked()) {
            // Events fire only on a real change by equals; setting an equal value is silent.
            if ((this.value == null && v != null)
                    || (v == null && this.value != null)
                    || !this.value.equals(v)) {
                this.value = v;
                publishChangeEvents();
            }
        } else {
            // A locked item keeps its old value and only logs; this is still returned so chained
            // calls go on.
            log.warn("ConfigItem is locked. " + this + ", value=" + v);
        }

        return this;
    }

    public boolean hasValue() {
        return value != null;
    }

    @Override
    public ConfigItem<T> setLocked(boolean locked) {
        return (ConfigItem) super.setLocked(locked);
    }

    @Override
    public ConfigItem<T> setPublish(boolean publish) {
        return (ConfigItem) super.setPublish(publish);
    }

    @Override
    public String toString() {
        // Just the value, "null" when unset; the flags appear only in toStringDebug.
        return "" + value;
    }

    @Override
    public String toStringDebug() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toStringDebug());
        sb.append(", value = ").append(value);
        sb.append("]");
        return sb.toString();
    }
}
