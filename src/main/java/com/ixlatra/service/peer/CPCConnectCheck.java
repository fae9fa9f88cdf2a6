/*
 * Manages the CPC connection once a minute while the model is not authenticated: a connected CPC
 * idle for more than two minutes is dropped, and a CPC that has stayed unconnected for more than
 * two hours is reconnected. The lastAction stopwatch is the shared state. Each check that finds
 * the CPC connected resets it, and connected() resets it from outside, so the two-hour window
 * counts from the last time the CPC was seen or reported connected.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.watcher.ISystemCheck;

public class CPCConnectCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger( CPCConnectCheck.class.getName() );

    /**
     * This limit is compared with the CPC's own inactivity value, not with the stopwatch.
     */
    private static final long MAX_CONNECTED = 120 * 1000;       // 2 minutes
    /**
     * This limit is compared with the lastAction stopwatch while the CPC is not connected.
     */
    private static final long MAX_DISCONNECTED = 120 * 60 * 1000; // 2 hours

    private final CPService app;
    private final Stopwatch lastAction;

    public CPCConnectCheck( CPService app ) {
        this.lastAction = new Stopwatch();
        this.app = app;
    }

    /**
     * 1 minute
     *
     * @see com.renrilin.watcher.ISystemCheck#getDelay()
     */
    public long getDelay() {
        return 60 * 1000;
    }

    /**
     * @see com.renrilin.watcher.ISystemCheck#performCheck()
     */
    public boolean performCheck() {
        boolean auth = app.getModel().isAuthenticated();
        if (auth) {
            // Skip the 'last action' accounting while authenticated.
            return true;
        }

        RemotePeer cpc = app.getPeer().getCPC();
        // A null CPC and a CPC that exists but is not connected both take the disconnected branch.
        if ((cpc != null) && (cpc.isConnected())) {
            if (cpc.getInactivity() > MAX_CONNECTED) {
                // The logged duration is the time since the stopwatch was last reset, which is
                // usually about one check interval, not the CPC inactivity.
                log.info("Disconnect from CPC after "+Formatter.getDurationString( this.lastAction.getElapsed() ));
                app.getPeer().disconnectAndRemoveCPC();
            } // end if
            // The reset runs on every connected tick, including the tick that just disconnected.
            // The disconnected timer therefore starts from this moment; for example, after a drop
            // at 150 s of inactivity, a reconnect waits until more than 7 200 000 ms have passed.
            this.lastAction.reset();
        } // end if
        else { // not connected

            // Give the CPC some time to recover from an outage
            long elapsed = this.lastAction.getElapsed();
            if (elapsed > MAX_DISCONNECTED) {
                log.info("Connect to CPC after "+Formatter.getDurationString( this.lastAction.getElapsed() ));
                // The stopwatch is not reset here, so if this connect fails, the next check tries
                // again until a connected tick or connected() resets it.
                app.getPeer().connectCPC( true );
            } // end if
        } // end if

        return true;
    }

    /**
     * Restarts the two-hour disconnected window when a connection is reported from elsewhere.
     */
    public void connected() {
        this.lastAction.reset();
    }
}
