/*
 * A response with no fields of its own; only its type and remote id set it apart from the other
 * responses.
 */
package com.ixlatra.service.ui.message;

public class SaveDestinationResponseMessage extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = 4298480042725793047L;

	public long getRemoteId() {
		return serialVersionUID;
	}

}
