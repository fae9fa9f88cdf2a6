/*
 * Server reply that bundles the last transaction checksum, a list of ITransaction, the backup path
 * sets, a retention policy and a done flag behind the sync timestamp. The constructor lays these
 * out in slots 0 to 5 of the base array. The five index constants name slots 1 to 5, and each
 * getter casts its own slot back to the declared type.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.SecurePathSet;

import java.util.Collection;
import java.util.List;

/**
 * Passes the last transaction checksum and a series of transactions, with the backup paths and retention policy.
 */
public final class SyncTransactionLogResultMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {
    private static final long serialVersionUID = 1610870625828946442L;
    
    /**
     * Indices 1 through 5 must stay in the same order as the constructor's array; the timestamp
     * occupies slot 0.
     */
    private static final int LAST_TX_CHECKSUM_INDEX = 1;
    
    private static final int TXS_INDEX = 2;
    
    private static final int SECURE_PATH_SET_INDEX = 3;
    
    private static final int RETENTION_POLICY_INDEX = 4;
    
    private static final int DONE_INDEX = 5;
    
    public SyncTransactionLogResultMessage() {
        // default constructor needed for deserialization.
    }
    
    public SyncTransactionLogResultMessage(long syncTimestamp, MD5Value lastTxChecksum, List<ITransaction> txs,
        Collection<SecurePathSet> securePathSet, RetentionPolicy retentionPolicy, boolean done) {
        // Boolean.valueOf returns one of the shared Boolean constants, so the done slot is never
        // null when built here.
        super(new Object[] { new Long(syncTimestamp), lastTxChecksum, txs, securePathSet, retentionPolicy,
                Boolean.valueOf(done) });
    }
    
    public MD5Value getLastTxChecksum() {
        return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
    }
    
    public List<ITransaction> getTransactions() {
        return (List<ITransaction>) super.get(TXS_INDEX);
    }
    
    public Collection<SecurePathSet> getSecurePathSet() {
        // The raw Collection cast is unchecked, so element types are only checked when callers use
        // the elements.
        return (Collection) super.get(SECURE_PATH_SET_INDEX);
    }
    
    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy) super.get(RETENTION_POLICY_INDEX);
    }
    
    /**
     * Unboxing throws NullPointerException if slot 5 holds null.
     */
    public boolean isDone() {
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
