/*
 * Request message whose single stored object is the Path to check; getPath casts it back, so any
 * other stored type fails with ClassCastException.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.ObjectMessage;

public class GetFreeSpaceMessage extends ObjectMessage implements IServiceMessage {
	private static final long serialVersionUID = 295580370430442068L;

	public GetFreeSpaceMessage() {
		super();
	}
	
	public GetFreeSpaceMessage(Path path) {
		super(path);
	}

	public Path getPath() {
		return (Path) super.getObject();
	}
	
	public long getRemoteId() {
		return serialVersionUID;
	}

}
