/*
 * Adds a blacklisted flag after the guid token that ComputerTokenMessage handles. The constructor
 * writes the guid and then the flag as values, and fromBytes reads the flag back from the second
 * token.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class ComputerConnectedMessage extends ComputerTokenMessage implements ITrayMessage {

    private static final long serialVersionUID = 5172919974670564647L;

    private boolean blacklisted;

    public ComputerConnectedMessage() {
        super();
    }

    public ComputerConnectedMessage(final long guid, final boolean blacklisted) {
        // The values must stay in the order guid, then flag, because fromBytes reads the flag
        // second and the superclass takes its guid from the first value.
        super(new Object[] { new Long(guid), new Boolean(blacklisted) });
        this.blacklisted = blacklisted;
    }

    public boolean isBlacklisted() {
        return this.blacklisted;
    }

    @Override
    public long getRemoteId() {
        return 5172919974670564647L;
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

        // A missing token throws NoSuchElementException, and an empty one leaves blacklisted
        // false. Any text other than "true", ignoring case, gives false.
        String tokenValue = tokens.nextToken();
        if (LangUtils.hasValue(tokenValue)) {
            this.blacklisted = Boolean.valueOf(tokenValue);
        }
    }
}
