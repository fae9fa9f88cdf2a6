/*
 * Runs as a 15-minute watchdog that closes backup client sessions stuck in one state too long and
 * prods disconnected peers with pending work to reconnect. After that it runs each backup entity's
 * own periodic check. performCheck calls checkTargets, then checkEntities, then a gc request,
 * catching anything thrown, and records the finish time in lastCheckTimestamp. wasAsleep compares
 * that time with now, so a run starting more than 30 minutes after the last one skips every target
 * and entity instead of judging them on stale timings.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageConnection;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BackupEntityCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger( BackupEntityCheck.class.getName() );

    private static final long DELAY = 1000 * 60 * 15; // 15 minutes;

    /**
     * 7,200,000 ms; a disconnected peer is only prodded once its last connecting duration exceeds
     * this.
     */
    private static final long LAST_CONNECT_ATTEMPT_DELAY = 1000 * 60 * 60 * 2; // 2 hours

    private final BackupController backup;
    /**
     * Set at construction so the first run is not mistaken for waking from sleep, and updated
     * after every run, even one that threw.
     */
    private long lastCheckTimestamp = System.currentTimeMillis();

    public BackupEntityCheck(BackupController backup) {
        this.backup = backup;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        try {
            checkTargets();
            checkEntities();
            SystemProperties.gc( "BackupEntityCheck" );
        } catch (Throwable e) {
            log.warn( "Exception performing backup entity check! " + e, e );
        }
        lastCheckTimestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * Check each BackupEntity (BackupSet, BackupTarget)
     */
    private void checkEntities() {
        Collection entities = backup.getBackupEntities();
        Iterator iter = entities.iterator();
        while (iter.hasNext()) {
            BackupEntity entity = (BackupEntity) iter.next();
            if ( wasAsleep() ) {
                continue;
            }
            entity.performPeriodicCheck();
        }
    }

    /**
     * Here we examine each backup target and make sure it is in the
     * proper state/session state.
     */
    private void checkTargets() {
        List<BackupClient> targets = backup.getBackupClients();
        for ( BackupClient t : targets ) {
            // wasAsleep uses the current time for each item, so if this loop itself runs past the
            // limit, all remaining items are skipped as well.
            if ( wasAsleep() ) {
                continue;
            }
            // The branches are tried in order: an unauthorized target is judged only on its
            // connect time, so the validating and backing-up rules apply only to authorized
            // targets.
            if ( t.isConnected() ) {
                if ( !t.isAuthorized() ) {
                    long diff = System.currentTimeMillis() - t.getConnectTime();
                    if ( log.isTraceEnabled() ) {
                        log.trace( t.getIdPair() + " connected and NOT authorized; diff=" + diff );
                    }
                    // connected but not authorized...
                    // wait at least 15 minutes to close
                    if ( diff >= DELAY ) {
                        // DELAY doubles here as the limit: a target that connected 900,000 ms or
                        // more ago and is still unauthorized gets closed.
                        logWarningWithThreadDump( "Closing " + t.getIdPair()
                                + " BackupTarget, connected but not authorized for more than 15 minutes.", t );
                        t.closeSession();
                    }
                } else if ( t.isValidating() ) {
                    long diff = System.currentTimeMillis() - t.getValidateTime();
                    if ( log.isTraceEnabled() ) {
                        log.trace( t.getIdPair() + " connected and validating; diff=" + diff );
                    }
                    // connected and validating...
                    // wait at least 1 DAY to close
                    if ( diff >= Time.DAY ) {
                        logWarningWithThreadDump( "Closing " + t.getIdPair()
                                + " BackupTarget, connected and stuck validating for more than 1 day.", t );
                        t.closeSession();
                    }
                } else if ( t.isBackingUp() ) {
                    // Stall time is measured from the last moment source bytes were completed in
                    // this session.
                    final BackupStats stats = t.getManifestMgr().initStats();
                    final long diff = System.currentTimeMillis() - stats.getSessionLastSourceBytesCompletedTimestamp();
                    if ( log.isTraceEnabled() ) {
                        log.trace( t.getIdPair() + " connected and backing up; diff=" + diff );
                    }
                    // connected and seemingly stalled...
                    // wait at least 90 MINUTES to close
                    if ( diff > 5400000L && stats.getSessionSourceBytesCompleted() > 0 ) {
                        // wait briefly, then check the connection again
                        delay( 2500 );

                        // The earlier test needs more than 5,400,000 ms (90 minutes) and some
                        // completed source bytes, so a session with none is never closed by this
                        // rule. The recheck after the 2.5 second pause leaves alone a target that
                        // dropped in the meantime.
                        if ( t.isConnected() ) {
                            // a backup set update in progress is not treated as a stall
                            boolean updateInProgress = backup.getBackupSetsManager().isUpdateInProgress();

                            if ( updateInProgress ) {
                                log.info( "Backup set update in-progress so don't trigger a STALLED. " + t );
                            } else {
                                logWarningWithThreadDump( "Closing " + t.getIdPair()
                                        + " BackupTarget, connected and stuck backing up for more than 90 minutes.", t );
                                t.stop( BackupStopCode.STALLED );
                                t.closeSession();
                            }
                        }
                    }
                }
            } else {
                // The target is not connected: only a known remote peer that is disconnected is
                // considered for a new connect.
                final long remoteId = t.getRemoteId();
                final RemotePeer remotePeer = backup.getApp().getPeer().getRemotePeer( remoteId );
                if ( remotePeer != null ) {
                    if ( remotePeer.isDisconnected() ) {
                        if ( remotePeer.getLastConnectingDuration() > LAST_CONNECT_ATTEMPT_DELAY ) {
                            // connection attempt long enough ago to warrant prodding it into another attempt
                            boolean connectToPeer = false;
                            final BackupClientStats stats = t.getManifestMgr().initStats();
                            final BackupUsageStats usageStats = stats.getOverallUsageStats();
                            // A connect is only requested when the next backup time has already
                            // passed and files remain to back up.
                            if ( usageStats.getNextBackupTimestamp() < System.currentTimeMillis() && usageStats.getNumRemainingFilesToBackup() > 0 ) {
                                connectToPeer = true;
                            }
                            if ( connectToPeer ) {
                                log.info( "Attempting to connect peer that has something todo. nextBackupTimestamp="
                                        + new Date( usageStats.getNextBackupTimestamp() )
                                        + ", numRemainingFilesToBackup=" + usageStats.getNumRemainingFilesToBackup()
                                        + ", " + t );
                                backup.getApp().getPeer().connect( remoteId );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when more than 1,800,000 ms (twice DELAY) have passed since the last run finished; for
     * example, 31 minutes after it, every item in this run is skipped.
     */
    private boolean wasAsleep() {
        long now = System.currentTimeMillis();
        return (now - lastCheckTimestamp) > (DELAY * 2);
    }

    private void logWarningWithThreadDump(String msg, BackupEntity entity) {
        // The session's sender is only reported when it is a MessageConnection; otherwise the
        // logged text reads MessageConnection=null.
        MessageConnection mc = null;
        Session s = entity.getSession();
        if ( s != null ) {
            IMessageSender sender = s.getMessageSender();
            if ( sender != null && sender instanceof MessageConnection ) {
                mc = (MessageConnection) sender;
            }
        }

        Object[] objects = new Object[] { "" + entity, "MessageConnection=" + mc,
                                         ThreadUtils.dumpThreads( true ).toString() };

        // The DebugException carries the entity, the connection and a full thread dump with the
        // warning, and the same list is then logged again as plain text.
        log.warn( msg, new DebugException( msg, objects ) );
        log.warn( "+++++ objects=" + Arrays.asList( objects ) );
        // Each call adds a one second pause, so closing a stalled backup costs about 3.5 seconds
        // together with the earlier 2.5 second wait.
        delay( 1000 );
    }

    /**
     * An interrupt ends the sleep early, is printed and the interrupt status is restored; the caller carries on.
     */
    private void delay(long ms) {
        try {
            Thread.sleep( ms );
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restoring the flag lets later blocking calls on this thread still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

}
