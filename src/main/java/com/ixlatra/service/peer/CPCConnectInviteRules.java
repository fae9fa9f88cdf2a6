/*
 * Asks the CPC to broker a connection to a remote peer that cannot be reached directly.
 * connectInvite sends a request only after a series of guards pass: a discovery client and local
 * peer exist, the remote peer is disconnected and not the host, the CPC is connected and logged
 * in, and the remote peer has a known computer and public location. Early attempts get a
 * reverse-connect invite that carries our valid external port. Once the attempt limit is reached,
 * a special invite is sent instead. Send failures are logged and swallowed.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.message.CPCInviteRequestMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteRequestMessage;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.LangUtils;

public class CPCConnectInviteRules {
	private static final Logger log = LoggerFactory.getLogger(CPCConnectInviteRules.class.getName());

	// asks the CPC to invite the remote peer when a direct connection can't be made
	public static final void connectInvite(PeerController pc, RemotePeer remotePeer) {

        final ConnectionDiscoveryClient cc = pc.getConnectionDiscoveryClient();
        final Peer peer = pc.getPeer();

		// we have an available CC server
		if ((cc != null) && (peer != null)) {

			// if requesting node is disconnected
			// and it isn't us
			if (remotePeer.isDisconnected() &&
			    (!remotePeer.isHost())) {

        		// there is an available cpc
        		final RemotePeer cpc = pc.getCPC();
        		// Without a connected, logged-in CPC there is no one to relay the invite, so the
        		// method does nothing.
        		if ((cpc != null) && (cpc.isConnected()) && (pc.isCPCLoggedIn())) {
					Computer c = pc.getComputer(remotePeer);
                    if ( c != null ) {
                        final ILocation pubLoc = remotePeer.getPublicLocation();

                        if (pubLoc != null) {

                            // A maxAttempts of 0 or less disables the special-invite branch
                            // entirely.
                            final int maxAttempts = peer.getPeerGroup().getMaxAttempts();
                            final int attempts = remotePeer.getConnectAttempts();
                            // A public port of 0 is treated as NAT traversal, which blocks the
                            // special invite.
                            final boolean natTraversal = pubLoc.getPort() == 0;
                            final int validExternalPort = cc.getValidExternalPort();

                            // Applies to attempts 0 and 1 only, and needs a positive external port
                            // for the remote side to connect back to.
                            if ((attempts <= 1) && (validExternalPort > 0) && c.isAvailableTarget()) {
                                // try a reverse connect
                                try {
                                    cpc.sendMessage(new CPCInviteRequestMessage(remotePeer.getGuid(), validExternalPort));
                                } catch (PeerException e) {
                                    log.warn("Exception sending invite msg to CPC! validExternalPort=" + validExternalPort + ", remotePeer=" + remotePeer);
                                }
                            } else if ((maxAttempts > 0) && (attempts >= maxAttempts) && !natTraversal) {
                                // if attempts reached maxattempts
                                final String publicAddress = c.getPublicAddress();
                                // The address is parsed only when present, and the special invite
                                // needs a positive port in it.
                                if (LangUtils.hasValue( publicAddress ) && new Location(publicAddress).getPort() > 0) {
                                    try {
                                        cpc.sendMessage(new CPCSpecialInviteRequestMessage(remotePeer.getGuid()));
                                    } catch (PeerException e) {
                                    	log.warn("Exception sending special invite msg to CPC! remotePeer=" + remotePeer);
                                    }
                                }
                            }
                        }
                    }
                }
			}
		}
	}
}
