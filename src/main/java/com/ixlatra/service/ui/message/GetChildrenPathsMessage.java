/*
 * Request message describing a slice of the child paths under a parent path in one backup set,
 * filtered by selection rules. The constructor sets all five fields once, getters read them, and
 * fromObject copies them wholesale when a received instance is rebuilt; toString lists every field
 * but the rules.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Send by the UI to get Paths.
 */
public class GetChildrenPathsMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = -1781139041709602860L;

    /** The Backup Set we are looking at */
    private long backupSetId;

    private PathSelectionRules rules;

    private Path parentPath;

    private int startIndex;

    private int batchSize;

    public GetChildrenPathsMessage() {
    }

    /**
     * Values are stored with no checks, so a null parentPath or rules, or a negative startIndex or
     * batchSize, reaches the receiver unchanged.
     */
    public GetChildrenPathsMessage(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex, int batchSize) {
        this.backupSetId = backupSetId;
        this.rules = rules;
        this.startIndex = startIndex;
        this.parentPath = parentPath;
        this.batchSize = batchSize;
    }

    /**
     * @return the backupSetId
     */
    public long getBackupSetId() {
        return backupSetId;
    }

    public PathSelectionRules getRules() {
        return rules;
    }

    /**
     * @return the parentPath
     */
    public Path getParentPath() {
        return parentPath;
    }

    /**
     * @return the startIndex
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * @return the batchSize
     */
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public void fromObject(Object o) {
        // Copies every field by reference, so both messages share the same PathSelectionRules and
        // Path objects; base request state is not restored here.
        GetChildrenPathsMessage msg = (GetChildrenPathsMessage) o;
        this.backupSetId = msg.backupSetId;
        this.rules = msg.rules;
        this.startIndex = msg.startIndex;
        this.parentPath = msg.parentPath;
        this.batchSize = msg.batchSize;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The parent path follows the base text directly with no label, and the rules are left out
        // of the output.
        return super.toString() + parentPath + ", startIndex=" + startIndex + ", batchSize=" + batchSize + ", backupSetId=" + backupSetId + " ]";
    }

}
