/*
 * Property key, and its default of true, for requiring clients to know our peer id.
 */
package com.renrilin.peer;

public interface PeerProperty {
    interface Default {
        boolean CLIENT_MUST_KNOW_OUR_PEER_ID                = true;
    }

    String CLIENT_MUST_KNOW_OUR_PEER_ID                     = "c42.peer.clientMustKnowOurPeerId";
}
