package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.Date;

/**
 * Adapts a TargetBackupManager to the maintenance queue. It reads worker count and intervals from
 * its config and persists queue decisions in each archive's manifest properties.
 */
public class MaintQueueResource implements IMaintQueueResource {

    private static final Logger log = LoggerFactory.getLogger(MaintQueueResource.class.getName());

    private final TargetBackupManager backupManager;
   
    public MaintQueueResource(TargetBackupManager backupManager) {
        this.backupManager = backupManager;
    }
    
    @Override
    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    @Override
    public int getNumberOfJobWorkers() {
        return backupManager.getConfig().numMaintenanceWorkers.getValue();
    }

    @Override
    public BackupServer getBackupServer(final long sourceGuid, final long targetGuid) {
        return backupManager.getBackupServer(sourceGuid, targetGuid);
    }

    @Override
    public boolean setUserRequested(final boolean userQueue, final long sourceGuid,
                                    final long targetGuid, final boolean userRequested,
                                    final boolean priority, final boolean required) {
        
        // Stays true unless a cancel has to be deferred because a reduce is running, or storing
        // the properties fails. When
        // userQueue is false, or no backup server exists for the pair, nothing changes and true is
        // returned.
        boolean ok = true;
                
        if (userQueue) {
            try {            
                final BackupServer source = getBackupServer(sourceGuid, targetGuid);
                
                if (source != null) {
                
                    BackupServerProperties props = source.getManifestMgr().getServerProperties();
    
                    boolean previous = props.isUserRequested();
                    
                    if (userRequested) {
                        
                        //clear the last should run check timestamp
                        if (!previous || priority || required) {
                            log.info("User requested maintenance.  Clearing last should run check timestamp. " + source);
                            // A repeated plain request (already requested, no priority, not
                            // required) leaves the timestamp untouched. Zero is only written for a
                            // new, priority or required request.
                            source.setLastShouldRunMaintenanceTimestamp(0);
                        }
                        
                        //set the reduce state to QUEUED to immediately get on the queue
                        if (!props.isReducing()) {
                            log.info("User requested maintenance job.  Setting reduce state to QUEUED. " + source);             
                            props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                        }
                        
                        //if required, set to maintenance require if not already
                        if (required && !props.isMaintenanceRequired()) {
                            // This flag is not stored here. It is persisted by the store() call
                            // below, which always runs on this branch because ok stays true.
                            props.setMaintenanceRequired(true);
                        }
                        
                    }
                    //else we cancelled a pending user requested job (if ReduceState.QUEUED)
                    //or are currently not doing maintenance
                    else {
                        
                        if (props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED) {                        
                            log.info("User requested maintenance job was CANCELLED.  Setting QUEUED reduce state to OFF. " + source);        
                            props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                        }
                                        
                        //if we are currently in the middle of reduce, just exit being a bit
                        //lazy and wait for the next check to detect maintenance is required
                        if (props.isReducing()) {   
                            log.info("User requested maintenance job was CANCELLED but in the middle of reduce, " +
                                     "delaying run... reduceState=" + props.getReduceState() + ", " + source);
                            // Stamping the current time postpones the next should-run check.
                            // ok=false makes the caller see the cancel as not applied and keeps
                            // the user-requested flag set.
                            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
                            ok = false;
                        }
                        else if (props.isMaintenanceRequired()) {                        
                            //set the maintenanceRequired attribute to false and mark this backup ready
                            props.setMaintenanceRequired(false).store();       
                            source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);                            
                        }
                        
                    }
                    
                    //update the the manifest server properties
                    if (ok) {
                        // Skipped only when a cancel was deferred, so the stored flag still reads
                        // true until the reduce finishes.
                        props.setUserRequested(userRequested).store();
                    }
                    
                    //get the maintenance stats and set the reduce state
                    ArchiveMaintenanceStats mstats = new ArchiveMaintenanceStats(source.getSourceId(), source.getTargetId());
                    mstats.setReduceState(props.getReduceState());
                    source.setArchiveMaintenanceStats(mstats);
                    
                }
            }
            catch (IOException e) {
                // The IOException is logged, not rethrown. ok is set to false, so a failed store
                // is reported to the caller.
                ok = false;
                DebugException d = new DebugException("Exception setting user requested flag or QUEUED! " +
                                    e + ", sourceGuid=" + sourceGuid + ", " +
                                    "targetGuid=" + targetGuid + ", userRequested=" +
                                    userRequested, e);
                log.warn(d.getMessage(), d);
            }
        }
        
        return ok;
        
    }  
    
    @Override
    public void completedMaintenanceJob(final BackupServer entity) {
        log.trace("Completed maint job - " + entity);        
    }
    
    @Override
    public void skippedMaintenanceJob(final BackupServer entity, 
                                      final long lastMaintenanceTimestamp) {
        log.info("Skipped maint job - lastMaintenanceTimestamp=" +
                        new Date(lastMaintenanceTimestamp) + ", " + entity);
    }
    
    /**
     * Pushes both the maintenance and verify-blocks timestamps one interval into the future and
     * returns that time. Example: with a 3600000 ms interval at time T, both become T+3600000.
     */
    @Override
    public long rejectedMaintenanceJob(final BackupServer entity) {   

        try {
            long maintInterval = backupManager.getConfig().maintenanceInterval.getValue();
            long maintTimestamp = System.currentTimeMillis() + maintInterval;
        
            final BackupArchiveProperties props = entity.getManifestMgr().getProperties();
    
            log.info("Rejected maint job.  Setting maintTimestamp=" + maintTimestamp + 
                        " (" + new Date(maintTimestamp) + "); " + entity);
        
            //reset to maint timestamp
            props.setLastMaintenanceTimestamp(maintTimestamp);
            props.setLastVerifyBlocksTimestamp(maintTimestamp);

            return maintTimestamp;
        }
        catch(IOException e) {
            DebugException d = new DebugException("Exception in rejectedMaintenanceJob! " +
                                e + ", " + entity, e);
            log.warn(d.getMessage(), d);
        }

        // Only reached after an IOException. The current time is returned in place of a deferred
        // one.
        return System.currentTimeMillis();
        
    }

    @Override
    public boolean runJob(final ArchiveMaintenanceJob amj) {
        return amj.runJob();
    }
    
}
