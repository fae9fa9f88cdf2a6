package com.renrilin.peer.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.peer.RemotePeer;

public interface IPeerMessage extends IPriorityMessage {

    /**
     * Interface fields are implicitly public static final. Implementing classes that declare their
     * own serialVersionUID hide this one.
     */
    long serialVersionUID = 6088561577153208252L;

    /**
     * gets the remote peer the message is from or to
     */
    RemotePeer getRemotePeer();

    /**
     * Gets the guid of the remote peer.
     */
    long getRemoteGuid();
}
