/*
 * Per-computer config entry kept in a map component keyed by guid. The guid serves as both the map
 * id and the sort key. clone builds a separate instance that carries the four item values.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigComparable;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.annotation.ConfigId;

final public class ComputerConfig extends AConfigMapComponent<Long> implements ConfigComparable<ComputerConfig>, Cloneable {
    private static final long serialVersionUID = 7765826266235052745L;

    @ConfigId("guid")
    public ConfigItem<Long> guid = new ConfigItem<Long>();

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(false);

    @ConfigId("allocatedCapacity")
    public ConfigItem<Long> allocatedCapacity = new ConfigItem<Long>(-1L);

    public ComputerConfig() { }

    public ComputerConfig(Long guid) {
        this.guid.setValue(guid);
    }

    @Override
    public Long getId() {
        return guid.getValue();
    }

    @Override
    public void setId(Long id) {
        guid.setValue(id);
    }

    /**
     * Only entries with a non-null guid count as comparable. compareTo relies on this, because it
     * unboxes both guids without a null check.
     */
    @Override
    public boolean isComparableValid() {
        return guid.getValue()!= null;
    }

    /**
     * Sorts by ascending numeric guid, so guid 5 comes before 12.
     */
    @Override
    public int compareTo(ComputerConfig o) {
        return guid.getValue().compareTo(o.guid.getValue());
    }

    @Override
    public Object clone() {
        // New ConfigItem objects are created, so changing the copy does not touch the original.
        // Only the four values are transferred.
        ComputerConfig conf = new ComputerConfig(this.guid.getValue());
        conf.manifestPath.setValue(this.manifestPath.getValue());
        conf.manifestPathDefault.setValue(this.manifestPathDefault.getValue());
        conf.allocatedCapacity.setValue(this.allocatedCapacity.getValue());
        return conf;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", guid=").append(guid);
        sb.append(", allocatedCapacity=").append(allocatedCapacity);
        sb.append(", manifestPath=").append(manifestPath);
        sb.append(", manifestPathDefault=").append(manifestPathDefault);
        sb.append(" ]");
        return sb.toString();
    }
}
