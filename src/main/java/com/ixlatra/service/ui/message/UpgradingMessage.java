/*
 * Announces an upgrade to a new version, carried as a single token. The constructor rejects an
 * empty version, and fromBytes restores the version from the first token.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class UpgradingMessage extends TokenMessage implements IServiceMessage, IPriorityMessage {
	private static final long serialVersionUID = 7198441962934427677L;

    /**
     * Defaults to the empty string, so a no-argument instance, or one decoded without tokens,
     * returns "" rather than null.
     */
    private String newVersion = "";
    
    public UpgradingMessage() {
    }
    
	public UpgradingMessage(String newVersion) {
	    super(new Object[] { newVersion });
	    // The check comes after super because the parent call must be the first statement. A
	    // version that LangUtils.hasValue rejects throws IllegalArgumentException before the field
	    // is set.
	    if (!LangUtils.hasValue(newVersion)) {
	        throw new IllegalArgumentException(
	                "newVersion argument must have data");
	    }
	    this.newVersion = newVersion;
	}
	
    /**
     * @return the newVersion
     */
    public String getNewVersion() {
        return newVersion;
    }

    @Override
	public long getRemoteId() {
		return serialVersionUID;
	}
	
    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }

        if (tokens.hasMoreTokens()) {
            this.newVersion = tokens.nextToken();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Produces text like UpgradingMessage@12345[ newVersion=5.2 ], where the number is the
        // hash code.
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("newVersion=").append(newVersion);
        buffer.append(" ]");
        return buffer.toString();
    }
}
