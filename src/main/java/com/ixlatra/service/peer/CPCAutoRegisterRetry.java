/*
 * Keeps retrying auto-registration through the CPC for as long as Authorizer reports auto-register
 * mode, as a periodic watcher check. The watcher uses getDelay to schedule the check and
 * performCheck to run it; returning false removes the check. The attempts counter links the two
 * methods: each tick that reaches the CPC raises it, and each tick that fails resets it, so the
 * retry interval is two minutes until three registration tries have been made and hourly after
 * that.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

public class CPCAutoRegisterRetry implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger( CPCAutoRegisterRetry.class.getName() );

    private final CPService app;

    /**
     * Counts auto-register tries since the last failed CPC connection; getDelay reads it to choose
     * the interval.
     */
    private int attempts = 0;

    public CPCAutoRegisterRetry( CPService app ) {
        this.app = app;
        log.info("Create AutoRegister retry system check...");
    }

    /**
     * @see com.renrilin.watcher.ISystemCheck#getDelay()
     */
    public long getDelay() {
        // Counts 0, 1 and 2 give 120 000 ms; once three tries have been counted, the delay becomes
        // 3 600 000 ms.
        if (this.attempts < 3) {
            return 2 * 60 * 1000;
        } else {
            return 60 * 60 * 1000;
        }
    }

    /**
     * @see com.renrilin.watcher.ISystemCheck#performCheck()
     */
    public synchronized boolean performCheck() {
        
        // Remove system check under certain conditions
        boolean autoRegister = Authorizer.isAutoRegister();
        if (!autoRegister) {
            log.info("Remove AutoRegister retry system check, no longer needed.");
            return false;
        }
        
        // Passes 60 000 ms with the connect request; a null result means no CPC peer is available
        // on this tick.
        RemotePeer cpc = this.app.getPeer().connectCPC( true, 60 * 1000 );
        if (cpc != null) {
            this.attempts++;
            
            // Connect to CPC, try AutoRegister
            log.info("AutoRegister retry, "+this.attempts+" attempts.");
            Authorizer.autoRegister();
        }
        else {
            log.info("  AutoRegister FAILED, cpc not connected. Retry again in a minute.");
            // Resetting the counter returns the check to the two-minute interval, so recovery
            // after a failed connect is retried quickly.
            this.attempts = 0;
        }

        // Returning true keeps the check scheduled while auto-register mode is still on.
        return true;
    }    
    
}
