/*
 * Represents one backup destination whose identity is just its guid, which serves as its map id.
 * getId and setId read and write that guid, and equals compares only the guid.
 * BackupSetsConfigMap.addDestination creates one per guid, and BackupSetConfig.isDestination finds
 * it by that key.
 */
package com.renrilin.backup.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.utils.LangUtils;

/**
 * The backup destination, identified by its guid.
 */
public final class DestinationConfig extends AConfigMapComponent<Long> {

    private static final long serialVersionUID = -1196704981438396259L;

    public DestinationConfig() {

    }

    public DestinationConfig(Long guid) {
        this.guid = guid;
    }

    /** The destination guid. */
    private Long guid;

    @Override
    public Long getId() {
        return guid;
    }

    @Override
    public void setId(Long id) {
        this.guid = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DestinationConfig) {
            DestinationConfig them = (DestinationConfig) obj;
            // Two destinations with the same guid are equal, and two with null guids are equal
            // too.
            return LangUtils.equals(guid, them.getId());
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", guid=").append(guid);
        buffer.append(" ]");
        return buffer.toString();
    }
}
