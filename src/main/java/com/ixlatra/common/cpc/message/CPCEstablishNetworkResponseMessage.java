/*
 * A response message with no fields of its own; its remote id is its serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCEstablishNetworkResponseMessage extends CPCResponseMessage {

	private static final long serialVersionUID = -5476958924859562176L;

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
