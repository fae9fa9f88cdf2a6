/*
 * A response with no fields of its own beyond the shared response base.
 */
package com.ixlatra.service.ui.message;

public class SaveFriendResponseMessage extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = 9026012951737599864L;

	public long getRemoteId() {
		return serialVersionUID;
	}

}
