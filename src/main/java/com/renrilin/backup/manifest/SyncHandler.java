package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.message.manifest.sync.ABackupSyncMessage;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;

public abstract class SyncHandler<T extends BackupEntity> {
    
    private static final Logger log = LoggerFactory.getLogger(SyncHandler.class.getName());
    
    protected final T backupEntity;
    
    private final String idPair;
    
    /**
     * Indicates if the last pushed transactionId was valid.
     */
    protected boolean txValid;

    /**
     * Indicates if the manifest is valid.
     */
    protected boolean bmfValid;

    /**
     * Indicates if the backup properties are valid.
     */
    protected boolean propsValid;

    /**
     * Indicates if the installed paths were valid and ready to backup.
     */
    protected boolean pathsValid;
    
    //Timestamp generated for the duration of this sync call
    protected long timestamp;

    private volatile boolean closed = true;
    
    private final ThrottlerManager.ThrottlerInstance throttlerInstance;
    
    protected final SyncControl control;
    
    
    public SyncHandler(T backupEntity) {
        this.backupEntity = backupEntity;
        this.idPair = (backupEntity instanceof BackupClient ? "BT-" : "BS-") + backupEntity.getIdPair();
        this.throttlerInstance = backupEntity.getThrottlerInstance();
        control = new SyncControl();
        
        log.trace("SyncHandler: Constructed. " + idPair);
    }
    
    protected abstract ManifestManager mgr();



    protected Manifest openAndConfirmManifest() {
        Manifest manifest = mgr().openManifest();
        if (manifest == null) {
            log.info(msg("Manifest NOT initialized during sync, sending NOT READY and closing sync."));
            backupEntity.backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
            this.close();
        }
        return manifest;
    }
    
    /**
     * Closes this sync handler. It's possible to get two close messages in a row, so gracefully return from the 
     * case of having already closed.
     * 
     * @return true if this call caused the handler to be closed, or false if it was already closed.
     */
    public synchronized boolean close() {
        boolean changed = false; 
        if (!closed) {
            closed = true;
            changed = true;
            log.debug(msg("SyncHandler CLOSED"));
        }
        return changed;
    }
    
    public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid) throws IOException{
        closed = false;
        timestamp = syncTimestamp;
        this.txValid = txValid;
        this.bmfValid = bmfValid;
        this.propsValid = propsValid;
        this.pathsValid = pathsValid;
        backupEntity.setValidateTime();
        log.debug(msg("SyncHandler: OPENED."));
    }
    
    protected boolean confirmMessage(ABackupSyncMessage message) {
        return confirmSync(message.getClass().getSimpleName(), message.getSyncTimestamp());
    }
    
    protected boolean confirmSync(String msg, long syncTimestamp) {
        if (closed) {
            log.info(msg("SyncHandler CLOSED while receiving " + msg));
            return false;
        }
        if (syncTimestamp != timestamp) {
            log.warn(msg("Sync timestamp DOES NOT MATCH current sync! syncTimestamp=" + syncTimestamp + ", " + msg));
            return false;
        }
        return true;
    }

    /**
     * Sends a message on the backup's channel if the handler is open.
     */
    protected void sendMessage(IMessage message) throws MessageException {
        if (closed) {
            log.info(msg("SyncHandler is CLOSED sending message=" + message));
        } else {
            backupEntity.setValidateTime();
            backupEntity.sendMessage(message);
        }
    }
    
    /**
     * Attempts to set the "site local" flag in the backup manager if we are not doing a remote restore and we are not a
     * hosted backup destination.
     * @return the site local value that was set, or false if we didn't attempt to set it
     */
    protected boolean setSiteLocalIfAppropriate() {
        TargetBackupManager backupManager = backupEntity.getBackupManager();
        if (!backupManager.isHostedDestination() && !backupManager.isRemoteRestoreInProgress()) {
            boolean siteLocal = backupEntity.isSiteLocal();
            backupManager.setCurrentBackupEntitySiteLocal(siteLocal, "Sync started for " + backupEntity);
            return siteLocal;
        }
        return false;
    }
    
    /**
     * Attempts to reset the "site local" flag in the backup manager. Will only reset if we aren't closed already and 
     * if we aren't doing a remote restore and we are something other than a hosted backup destination.
     */
    protected void resetSiteLocalIfAppropriate() {
        if (!closed) {
            TargetBackupManager backupManager = backupEntity.getBackupManager();
            if (!backupManager.isHostedDestination() && !backupManager.isRemoteRestoreInProgress()) {
                backupManager.setCurrentBackupEntitySiteLocal(false, "Sync done for " + backupEntity);
            }
        }
    }

    /**
     * Mark that the manifest for the backup (and clients backupset) is valid. Does not close the sync.  It's the job of the caller
     * to recognize validation and stop the sync appropriately
     */
    protected final void markAsValidated(Manifest manifest) throws IOException {
        log.info(msg("MARKING MANIFEST AS VALIDATED."));
        manifest.manifestValidated(timestamp);
    }
    
    protected String dumpName(String suffix) {
        return "." + timestamp + suffix;
    }
    
    protected String msg(String msg) {
        return "SYNC::" + idPair + ": " + msg + "; " + this;
    }
    
    protected static boolean fine() { return log.isDebugEnabled(); }
    protected static boolean finest() { return log.isTraceEnabled(); }
    
    protected void logAndClose(String msg, Throwable e) { backupEntity.logAndClose(msg, e); }
    protected void logAndCloseWithManifestCheck(String msg, Throwable e) { backupEntity.logAndCloseWithManifestCheck(msg, e); }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        sb.append("timestamp=").append(timestamp);
        sb.append(", txValid=").append(txValid);
        sb.append(", bmfValid=").append(bmfValid);
        sb.append(", propsValid=").append(propsValid);
        sb.append(", pathsValid=").append(pathsValid);
        sb.append(", throttler=").append(throttlerInstance.getInfo());
        sb.append("]");
        return sb.toString();
    }
    
    protected class SyncControl implements Control {
        public void check() throws ControlException {
            if (closed) {
                log.info(msg("SyncHandler is CLOSED."));
                throw new SyncStopped();
            }
            throttlerInstance.throttle();
        }
    }
    
    protected static class SyncStopped extends ControlException {
        private static final long serialVersionUID = -535534304569792412L;
    }
}
