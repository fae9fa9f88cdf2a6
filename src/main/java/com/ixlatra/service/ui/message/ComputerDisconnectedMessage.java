/*
 * Reports a computer disconnect by adding a reason code and a next retry time after the guid
 * token. The constructor writes the guid, the code's name and the retry time in that order.
 * fromBytes reads the last two back, keeping the defaults NONE and 0 when a token is empty.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.IComputer;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class ComputerDisconnectedMessage extends ComputerTokenMessage implements ITrayMessage {

    private static final long serialVersionUID = 3136720735305418175L;

    private IComputer.DisconnectedCode disconnectedCode = IComputer.DisconnectedCode.NONE;
    private long nextRetryTime = 0L;

    public ComputerDisconnectedMessage() {
        super();
    }

    public ComputerDisconnectedMessage(final long uid, final IComputer.DisconnectedCode disconnectedCode, final long nextRetryTime) {
        // The code travels by name(), so renaming a DisconnectedCode constant stops older text
        // from parsing back.
        super(new Object[] { new Long(uid), disconnectedCode.name(), new Long(nextRetryTime) });
        this.disconnectedCode = disconnectedCode;
        this.nextRetryTime = nextRetryTime;
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return this.disconnectedCode;
    }

    public long getNextRetryTime() {
        return this.nextRetryTime;
    }

    @Override
    public long getRemoteId() {
        return 3136720735305418175L;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }

        // first token processed by ComputerTokenMessage
        tokens.nextToken();

        String tokenValue = tokens.nextToken();
        if (LangUtils.hasValue(tokenValue)) {
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            this.disconnectedCode = IComputer.DisconnectedCode.valueOf(tokenValue);
        }
        tokenValue = tokens.nextToken();
        if (LangUtils.hasValue(tokenValue)) {
            // A non-numeric token throws NumberFormatException.
            this.nextRetryTime = Long.parseLong(tokenValue);
        }
    }
}
