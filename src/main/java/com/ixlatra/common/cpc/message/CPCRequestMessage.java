/*
 * Abstract base for requests whose reply method logs the outgoing response and swallows delivery
 * failures.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

public abstract class CPCRequestMessage extends PeerRequestMessage implements ICPCMessage, ISecureMessage {

    private static final long serialVersionUID = -3927811287170817247L;

    private static final Logger log = LoggerFactory.getLogger(CPCRequestMessage.class.getName());

    /**
     * A MessageException from sending is logged as a warning and not rethrown, so the caller
     * cannot learn from this call that the reply was lost. The debug check avoids building the log
     * string when debug logging is off.
     */
    @Override
    public void reply(final IResponseMessage msg) {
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
