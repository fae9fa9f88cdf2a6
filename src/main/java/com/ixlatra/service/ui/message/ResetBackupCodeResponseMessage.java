/*
 * A response with no fields of its own; only its remote id sets it apart from the other responses.
 */
package com.ixlatra.service.ui.message;

public class ResetBackupCodeResponseMessage extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = -6654282072096469670L;

	public long getRemoteId() {
		return serialVersionUID;
	}
}
