/*
 * Server message that wraps an ArchiveMaintenanceStats object as its ObjectMessage payload and
 * casts it back on read; getRemoteId reports the class's serialVersionUID.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectMessage;

/**
 * Message carrying the stats of an archive maintenance run.
 */
public final class ArchiveMaintenanceMessage extends ObjectMessage implements ISecureBackupServerMessage {

    private static final long serialVersionUID = 8386784096216297266L;
    
    public ArchiveMaintenanceMessage() {
        super();
    }
    
    public ArchiveMaintenanceMessage(ArchiveMaintenanceStats maintStats) {
        super(maintStats);
    }
    
    /**
     * The cast assumes the payload was stored by the stats constructor; a payload of any other
     * type raises ClassCastException.
     */
    public ArchiveMaintenanceStats getMaintenanceStats() {
        return (ArchiveMaintenanceStats) super.getObject();
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
