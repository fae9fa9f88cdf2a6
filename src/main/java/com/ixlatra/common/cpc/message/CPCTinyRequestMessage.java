package com.ixlatra.common.cpc.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.peer.message.PeerTinyRequestMessage;

/**
 * Tiny request message whose reply only logs a failed send instead of throwing the MessageException back to the
 * caller.
 */
public abstract class CPCTinyRequestMessage extends PeerTinyRequestMessage implements ICPCMessage {
    private static final long serialVersionUID = 7360981064716520930L;

    private static final Logger log = LoggerFactory.getLogger(CPCTinyRequestMessage.class.getName());

    @Override
    public void reply(IResponseMessage msg) {
        // Every reply is logged at info before the send. Only MessageException is caught, so other
        // exceptions from super.reply still reach the caller.
        log.info("Sending " + msg);
        try {
            super.reply(msg);
        } catch (MessageException e) {
            log.warn("Unable to send " + msg + ", e=" + e);
        }
    }
}
