package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.concurrent.WaitLock;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each send runs on its own daemon worker. The static lock lets only one worker send at a time,
 * and updateConfig signals that lock when the server's reply has been applied. Sends refused
 * meanwhile are queued through updatePending.
 */
public class ConfigUpdater extends AWorker {
    private static final Logger log = LoggerFactory.getLogger(ConfigUpdater.class.getName());
    private static final String NAME = ConfigUpdater.class.getSimpleName();

    // this should not be possible
    private static final int MAX_CONSECUTIVE_SENDS = 5;
    private static final long CONSECUTIVE_SENDS_WAIT_TIME = 60000L; // 1 minute

    private static final long DEFAULT_WAIT_TIME = 1000L;
    private static final long CONFIG_SEND_WAIT_TIME = 60000L;
    private static final long DELAYED_SEND_TIME = 5000L;
    /**
     * Shared by every worker. Blocking callers use a separate per-call WaitLock as sendLock.
     */
    private static final WaitLock lock = new WaitLock();

    // statics
    private static volatile boolean waitingResponse = false;
    private static final ReentrantLock updating = new ReentrantLock();
    /**
     * Set when a non-blocking send is turned away. updateConfig then starts one more send once the
     * reply is applied.
     */
    private static volatile boolean updatePending = false;
    /**
     * Counts refused non-blocking sends. It is reset only when a send finishes with nothing
     * pending.
     */
    private static volatile int consecutiveCount = 0;

    // instance
    private final boolean delay;
    private final Stopwatch sw = new Stopwatch();
    private final WaitLock sendLock;
    private final long sendLockWaitTime;
    private boolean sent = false;

    /**
     * Non-blocking variant: waits DELAYED_SEND_TIME before sending and has no caller to signal.
     */
    private ConfigUpdater() {
        super(NAME);
        this.delay = true;
        this.sendLock = null;
        this.sendLockWaitTime = 0;
    }

    /**
     * Blocking variant: sends without the extra delay and signals sendLock once the request is
     * out.
     */
    private ConfigUpdater(WaitLock sendLock, long sendLockWaitTime) {
        super(NAME);
        this.delay = false;
        this.sendLock = sendLock;
        this.sendLockWaitTime = sendLockWaitTime;
    }

    private static CPService app;

    /** non-blocking send */
    public static void send() {
        // setApp must have been called before any send.
        if (!app.getModel().isAuthorized()) {
            log.warn("Unable to send config to CPC, not authorized.");
            return;
        }

        final ConfigUpdater doit = new ConfigUpdater();
        doit.start(true); // daemon, will try to send for awhile
    }

    /** Only stops the caller for at most sendLockWaitTime (ms) milliseconds, if
     * successful then returns true, else false. */
    public static boolean sendAndBlockUntilSent(final long sendLockWaitTime) {
        if (!app.getModel().isAuthorized()) {
            log.warn("Unable to send config to CPC, not authorized.");
            return false;
        }

        // Taken before the worker starts and released only by await or the finally, so the caller
        // is already waiting when the worker signals.
        final WaitLock lock = new WaitLock();
        try {
            lock.lock();
            final ConfigUpdater doit = new ConfigUpdater(lock, sendLockWaitTime);
            doit.start(true); // daemon, will try to send for awhile
            // Wakes when the request is sent, not when the reply arrives, or when the timeout
            // ends. A timeout leaves sent false.
            lock.await(sendLockWaitTime, TimeUnit.MILLISECONDS);
            return doit.sent;
        } catch (final InterruptedException e) {
            return false;
        } finally {
            lock.unlock();
        }
    }

    public static void setApp(final CPService application) {
        app = application;
    }

    protected void doWork() throws Throwable {
        // wait at least the default wait time
        final long waitTime = Math.max(DEFAULT_WAIT_TIME, sendLockWaitTime);
        final boolean locked = lock.tryLock(waitTime, TimeUnit.MILLISECONDS);
        // The lock can be obtained while another worker is inside its response await, so
        // waitingResponse is checked as well. Only non-blocking sends mark a resend; a blocking
        // caller just gets false.
        if (!locked || waitingResponse) {
            // if no send lock, then its a consecutive call
            if (sendLock == null) {
                synchronized (ConfigUpdater.class) {
                    consecutiveCount++;
                }
                log.warn(NAME + ":   Already sending config, mark to send again." + " locked=" + locked + ", waitingResponse=" + waitingResponse + ", consecutiveCount="
                        + consecutiveCount);
                updatePending = true;
            }
            // tryLock may have succeeded even though the send was refused.
            if (locked) {
                lock.unlock();
            }
            stop();
            return;
        }

        try {
            log.info(NAME + ": START Sending config");
            if (delay) {
                log.info(NAME + ": delaying send... delay(ms)=" + DELAYED_SEND_TIME);
                ThreadUtils.delay(DELAYED_SEND_TIME);
            }
            // More than 5 refused sends in a row makes this worker sleep a minute while holding
            // the lock, which throttles further sends.
            if (consecutiveCount > MAX_CONSECUTIVE_SENDS) {
                Thread.sleep(CONSECUTIVE_SENDS_WAIT_TIME);
                final Exception e = new Exception(NAME + ":   Consecutive sending config, count=" + consecutiveCount + ". Waiting " + CONSECUTIVE_SENDS_WAIT_TIME
                        + ". This shouldn't ever happen.");
                log.error(e.getMessage(), e);
            }
            // Cleared before sending, so a send refused from here on marks a fresh resend.
            updatePending = false;
            // avoid send unless connected
            final RemotePeer cpcPeer = app.getPeer().getCPC();
            // When not connected nothing is sent; only a connect attempt is started.
            if ((cpcPeer != null) && cpcPeer.isConnected()) {
                final ServiceConfig config = app.getConfig();
                log.info(NAME + ":   Connected and sending config (configDateMs=" + config.configDateMs.getValue() + ").");
                final String configXml = config.toXmlString();
                final Boolean waiting = true; // sync response
                final CPCStoreConfigMessage request = new CPCStoreConfigMessage(config.configDateMs.getValue(), configXml);
                cpcPeer.sendRequest(request, waiting);
                sent = true;
                // Releases a blocking caller as soon as the request is out.
                WaitLock.signalAll(sendLock);

                try {
                    // this is signaled when the config is received
                    waitingResponse = true;
                    // Waits up to 60 s. A signal from updateConfig and a timeout are handled the
                    // same way.
                    lock.await(CONFIG_SEND_WAIT_TIME, TimeUnit.MILLISECONDS);
                    // TODO: check to see if response (and updated config) was received or we timed out
                } finally {
                    waitingResponse = false;
                }
            } else {
                log.info(NAME + ":   Not connected. Config will be sent to CPC on reconnect. Connecting...");
                app.getPeer().connectCPC(true, DEFAULT_WAIT_TIME);
            }
        } finally {
            if (!sent) {
                log.info(NAME + ": FINISH Sending config. Not sent after " + Formatter.getDurationString(sw.getElapsed()));
            }
            lock.unlock();
            stop();
            // Keeps the count when another send was refused during this one, so repeated refusals
            // reach the throttle.
            if (!updatePending) {
                consecutiveCount = 0;
            }
        }
    }

    /** 
     * This is the response from sending config request to CPC.
     * Update the config with the interesting stuff.
     */
    static public void receiveMessage(final CPCConfigResponseMessage msg, final String caller) {
        // The conflicting flag is only logged by updateConfig.
        final boolean conflicting = msg.contains(CPErrors.Config.CONFLICTING_CONFIG);
        ConfigUpdater.updateConfig(msg.getConfigXml(), msg.getConfigDate(), conflicting, caller);
    }

    /**
     * Non-null configXml replaces the whole config; otherwise only configDate is stored. The
     * config is saved either way. All failures are logged here and never thrown.
     */
    static public void updateConfig(final String configXml, final Long configDate, final boolean conflicting, final String caller) {
        try {

            // We should be able to receive more than one updateConfig in fairly rapid succession of each
            // other, so hang out here until the current lock is released.
            // this is not perfect b/c we run the chance that a sendConfig occurred later 
            // then this updateConfig.  this may be exposed if we see a certain timing
            final boolean locked = updating.tryLock(CONFIG_SEND_WAIT_TIME, TimeUnit.MILLISECONDS);

            // After 60 s of waiting this reply is dropped without being applied.
            if (!locked) {
                //TODO need to figure out default behavior when this happens.  I guess I will not update at all?
                //I really don't want this case to ever happen
                log.error(NAME + ":   Unable to update config, someone else has been for long time.");
                return;
            }

            boolean updateXml = false;
            boolean updateDate = false;
            try {
                // CPC may send back configXml instead of just the configDateMs.
                if (configXml != null) {
                    // In a dev environment, the retainLocation property keeps the local UI port
                    // and location when server XML is applied.
                    final boolean retainLocation = SystemProperties.isDevEnv() && SystemProperties.getOptionalBoolean("retainLocation", false);
                    final Integer uiPort = retainLocation ? app.getConfig().serviceUI.servicePort.getValue() : null;
                    final String location = retainLocation ? app.getConfig().location.getValue() : null;
                    final String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName");
                    app.getConfig().applyConfig(configXml, false, defaultBackupSetName);
                    if (uiPort != null) {
                        app.getConfig().serviceUI.servicePort.setValue(uiPort);
                    }
                    if (location != null) {
                        app.getConfig().location.setValue(location);
                    }
                    updateXml = true;
                } else {
                    app.getConfig().configDateMs.setValue(configDate);
                    updateDate = true;
                }
                // just save here for now. if the config changed and we want to
                // block we'll need to add it later.
                app.getConfig().save(false);
            } finally {
                // Runs even if applying fails. It frees the next update, wakes the worker awaiting
                // the reply, and starts any send that was refused meanwhile.
                updating.unlock();
                WaitLock.signalAll(lock);
                if (ConfigUpdater.updatePending) {
                    log.info(ConfigUpdater.NAME + ":   Consecutive sending config - finally SEND it, count=" + consecutiveCount + ".");
                    ConfigUpdater.send();
                }
                log.info(ConfigUpdater.NAME + ": FINISH Received config from server" + " (configDateMs=" + configDate + ", updateXml=" + updateXml + ", updateDate=" + updateDate
                        + ", conflicting=" + conflicting + ", caller=" + caller + ").");
            }
            // config updated, share with ui
            app.getUI().sendConfigResponse(null);

            // update the alerts
            if (app.getConfig().serviceBackup.backup.backupSets.isReadyForBackup()) {
                //backupSets are ready, we can clear the reassign identity alert that may have been set on startup
                final boolean changedAlerts = app.getModel().getAlerts().remove(ReassignIdentityAlert.GUID);
                // The model is saved and observers notified only when the alert was actually
                // present.
                if (changedAlerts) {
                    app.getModel().save();
                    app.getModel().getAlerts().notifyObservers();
                }
            }

        } catch (final Throwable e) {
            log.warn(ConfigUpdater.NAME + ": Unable to update config, " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean handleException(final Throwable t) {
        log.warn(t.getMessage(), t); // don't come here unless things
        // are very messed up
        return false;
    }
}
