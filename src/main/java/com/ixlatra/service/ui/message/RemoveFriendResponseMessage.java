/*
 * A response to a friend removal with no fields of its own beyond the shared response base.
 */
package com.ixlatra.service.ui.message;

public class RemoveFriendResponseMessage extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = -633877208502491491L;

	public long getRemoteId() {
		return serialVersionUID;
	}

}
