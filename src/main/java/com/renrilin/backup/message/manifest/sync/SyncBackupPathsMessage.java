package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.SecurePathSet;

import java.util.Collection;

/**
 * Communicates the client's backup specification to the server, along with a sum of the last modified timestamps of
 * the backed up files and the retention policy. The spec passed in is a set of {@link SecurePathSet}.
 */
public final class SyncBackupPathsMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    
    private static final long serialVersionUID = 1681039057963872300L;
    
    private static final int LAST_MODIFIED_SUM_INDEX = 1;
    
    private static final int PATH_SET_INDEX = 2;
    
    private static final int RETENTION_POLICY_INDEX = 3;
    
    public SyncBackupPathsMessage() {
        // default constructor needed for deserialization.
    }
    
    /**
     * @param lastModifiedSum The sum of the modification dates of all the files being backed up by this client, or
     *            null.
     * @param paths The securePathSet that the client wants to backup.
     */
    public SyncBackupPathsMessage(long syncTimestamp, Long lastModifiedSum, Collection<SecurePathSet> paths,
        RetentionPolicy retentionPolicy) {
        // Only the timestamp is boxed here. lastModifiedSum arrives boxed and may be null, so it
        // is stored as given. Slot order must match the index constants.
        super(new Object[] { new Long(syncTimestamp), lastModifiedSum, paths, retentionPolicy });
    }
    
    /**
     * @return The sum of all the modification times of the files on the client, or null.
     */
    public Long getLastModifiedSum() {
        // Returns null when the client sent no sum, so check for null before unboxing.
        return (Long) super.get(LAST_MODIFIED_SUM_INDEX);
    }
    
    /**
     * @return The backup paths on the client.
     */
    public Collection<SecurePathSet> getBackupPaths() {
        // This is an unchecked cast of slot 2, and the element types are not verified here.
        return (Collection<SecurePathSet>) super.get(PATH_SET_INDEX);
    }
    
    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy) super.get(RETENTION_POLICY_INDEX);
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
