/*
 * A response with no fields of its own; all of its state comes from
 * AbstractServiceResponseMessage.
 */
package com.ixlatra.service.ui.message;

public class UseDataPasswordResponseMessage extends AbstractServiceResponseMessage {
	private static final long serialVersionUID = 1047613521593394157L;

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
