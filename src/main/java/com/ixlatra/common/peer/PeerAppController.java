/*
 * Abstract base that holds the application and its peer, along with string keys under which
 * subclasses store per-session state such as validity and the remote version.
 */
package com.ixlatra.common.peer;

import com.ixlatra.common.IBackupApp;
import com.renrilin.peer.Peer;
import com.renrilin.peer.exception.PeerException;

/**
 * Base System Peer Controller.
 * 
 */
public abstract class PeerAppController {

    /**
     * Default set of keys used in Session data.
     */
    public interface SessionKeys {
        // Core Session values
        public static final String VALID = "PAC.VALID";
        /**
         * Stored as a Long and compared against the local version.
         */
        public static final String VERSION = "PAC.VERSION";
        public static final String REQUEST = "PAC.REQUEST";
        public static final String LOGGED_IN = "PAC.LOGGED_IN";
        public static final String AUTO_REGISTER = "PAC.AUTO_REGISTER";
        public static final String AUTHORIZED = "PAC.AUTHORIZED";
    }

    protected final IBackupApp app;

    /**
     * Null until a subclass's start assigns it, so getPeer returns null before then.
     */
    protected Peer peer;

    protected PeerAppController(IBackupApp app) {
        this.app = app;
    }

    public abstract void start() throws PeerException;

    public abstract void stop();

    public Peer getPeer() {
        return this.peer;
    }

}
