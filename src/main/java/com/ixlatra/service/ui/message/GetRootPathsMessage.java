package com.ixlatra.service.ui.message;

import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Send by the UI to get RemotePaths.
 */
public class GetRootPathsMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 8010978701546506625L;

    /**
     * The Long may be null. Receivers must handle that.
     */
    private Long backupSetId;

    private PathSelectionRules rules;

    public GetRootPathsMessage() {
    }

    /**
     * @param backupSetId The id for which we want the root paths
     * @param rules the path selection rules
     */
    public GetRootPathsMessage(Long backupSetId, PathSelectionRules rules) {
        this.backupSetId = backupSetId;
        this.rules = rules;
    }

    /**
     * @return the backupSetId
     */
    public Long getBackupSetId() {
        return backupSetId;
    }

    public PathSelectionRules getRules() {
        return rules;
    }

    /**
     * Copies both fields. A new field must be added here too.
     */
    @Override
    public void fromObject(Object o) {
        GetRootPathsMessage msg = (GetRootPathsMessage) o;
        this.backupSetId = msg.backupSetId;
        this.rules = msg.rules;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
