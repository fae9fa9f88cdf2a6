/*
 * Resets the connection-attempt count of the peer group when the peer wrapper from app holds a
 * non-null Peer; otherwise it neither resets nor logs anything.
 */
package com.ixlatra.common.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.Peer;

public class ResetConnectAttemptsCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(ResetConnectAttemptsCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        Peer peer = app.getPeer().getPeer();
        if (peer != null) {
            log.info("resetConnectAttempts Resetting connection attempts");
            peer.getPeerGroup().resetConnectAttempts();
        }
    }

}
