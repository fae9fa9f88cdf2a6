/*
 * A token message, usable as both a tray and a service message, built from a list of tokens.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.TokenMessage;

import java.util.List;

public class TestRepeatMessage extends TokenMessage implements ITrayMessage, IServiceMessage {
	private static final long serialVersionUID = 2069856722491730756L;

    public TestRepeatMessage() {
    }
    
    public TestRepeatMessage(List tokens) {
        // The list's array is passed as one element of the outer array. A null list throws
        // NullPointerException.
        super(new Object[] { tokens.toArray() });
    }
	
	public long getRemoteId() {
		return serialVersionUID;
	}

}
