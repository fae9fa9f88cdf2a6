/*
 * Carries a data password in a request. fromObject copies the password from another instance, and
 * toString avoids appending it directly.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

public class UseDataPasswordRequestMessage extends RequestMessage implements
                IServiceMessage, ISecureMessage {
	private static final long serialVersionUID = -133558516437858474L;

	private String dataPassword;

    public UseDataPasswordRequestMessage() {
	}

	public UseDataPasswordRequestMessage(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    @Override
    public void fromObject(Object o) {
        UseDataPasswordRequestMessage msg = (UseDataPasswordRequestMessage) o;
        this.dataPassword = msg.dataPassword;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
	
    @Override
    public String toString() {
        // The password is passed through StringHasher.logPassword rather than appended as it is.
        return super.toString() + StringHasher.logPassword(dataPassword);    }
}
