/*
 * Peer event raised while connecting to a target, carrying how many attempts have been made so
 * far.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

public class ConnectingEvent extends PeerEvent {

    private static final long serialVersionUID = 6167262979162744147L;

    private int attemptCount = 0;

    public ConnectingEvent(int attemptCount, Peer source, RemotePeer target) {
        super(source, target);
        this.attemptCount = attemptCount;
    }

    public int getAttemptCount() {
        return this.attemptCount;
    }

    /**
     * For example, with three attempts the PeerEvent text is followed by " Attempts: 3".
     */
    public String toString() {
        return super.toString() + " Attempts: " + attemptCount;
    }
}
