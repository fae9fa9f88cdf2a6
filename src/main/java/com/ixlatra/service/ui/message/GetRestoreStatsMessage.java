package com.ixlatra.service.ui.message;

/**
 * Gets the restore stats related to SourceId + TargetId.
 */
public class GetRestoreStatsMessage extends BackupMessage {
    /**
     * Changing serialVersionUID also changes the remote id.
     */
    private static final long serialVersionUID = 4220826575386134111L;

    public GetRestoreStatsMessage() {
    }

    /**
     * @param sourceId The computer who's files are in question
     * @param targetId The computer who's files were selected to be restored 
     */
    public GetRestoreStatsMessage(long sourceId, long targetId) {
        // The third argument is always false for this request.
        super(sourceId, targetId, false);
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
