/*
 * Asks the peer layer to reset the authority address once the CPC peer has been missing or
 * disconnected for longer than twelve hours. ts holds the last time a CPC peer object existed,
 * starting at construction; a disconnected peer is timed from its own disconnected time instead.
 * performCheck returns true in every case.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

public class CPCSafetyConnectCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(CPCSafetyConnectCheck.class.getName());
    // 12 hours
    private static final long MAX_DISCONNECTED_FAIL_SAFE = 43200000L;

    private final CPService app;
    private long ts;

    public CPCSafetyConnectCheck(final CPService app) {
        this.ts = System.currentTimeMillis();
        this.app = app;
    }

    public long getDelay() {
        return Time.HOUR;
    }

    public boolean performCheck() {
        boolean reset = false;
        final RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null) {
            ts = System.currentTimeMillis();
        }
        if (cpc == null) {
            final long now = System.currentTimeMillis();
            // ts is reset when this fires, so while the peer stays null a reset is requested at
            // most once per twelve hours.
            final boolean expired = ((now - ts) > MAX_DISCONNECTED_FAIL_SAFE);

            if (expired) {
                ts = now;
                log.warn("CPC Peer is NULL! Try resetting authority location! cpc=" + cpc);
                reset = true;
            }
        } else if (!cpc.isConnected()) {
            final long disconnectedTime = cpc.getDisconnectedTime();
            // A disconnected time of zero or less never triggers a reset. Because no time is
            // stored here, a peer past the limit requests a reset on every check.
            if (disconnectedTime > 0) {
                final long disconnectedDuration = (System.currentTimeMillis() - disconnectedTime);
                final boolean expired = (disconnectedDuration > MAX_DISCONNECTED_FAIL_SAFE);

                if (expired) {
                    log.warn("Connection to CPC has expired! Try resetting authority location! cpc=" + cpc);
                    reset = true;
                }
            }
        }

        if (reset) {
            app.getPeer().resetAuthorityAddress();
        }

        return true;
    }

}
