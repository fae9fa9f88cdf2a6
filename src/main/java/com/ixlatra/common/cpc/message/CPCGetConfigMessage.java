/*
 * A request with no fields, so fromObject copies nothing; its remote id is its serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCGetConfigMessage extends CPCRequestMessage {

	private static final long serialVersionUID = 5863167103594839486L;

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
	}

}
