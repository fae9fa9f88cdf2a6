/*
 * Base for request messages in this package that wraps the peer reply. A MessageException raised
 * while sending is logged as a warning instead of reaching the caller, and each outgoing reply is
 * logged at debug level.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

/**
 * Handle logging of any send failures.
 */
public abstract class CPSRequestMessage extends PeerRequestMessage implements ISecureMessage {
    private static final long serialVersionUID = 3821685330036378401L;
    private static final Logger log = LoggerFactory.getLogger(CPSRequestMessage.class.getName());

    @Override
    public void reply(final IResponseMessage msg) {
        // The check avoids building the message text when debug output is off.
        if (log.isDebugEnabled()) {
            log.debug("Sending reply: " + msg);
        }
        try {
            super.reply(msg);
        } catch (final MessageException e) {
            log.warn("Unable to send " + msg + ", e=" + e);
        }
    }
}
