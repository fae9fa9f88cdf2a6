/*
 * A request listing source guids, which addSource adds one at a time, boxing each long into the
 * list. fromObject replaces this list with the other message's list object rather than merging the
 * two. Any guids added earlier are therefore dropped.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.ArrayList;
import java.util.List;

public class RestorePrivateKeyRequest extends RequestMessage implements IServiceMessage {

	private static final long serialVersionUID = 9159894966017238038L;

	private List<Long> sourceGuids = new ArrayList<Long>();

	public void addSource(long guid) {
		this.sourceGuids.add(guid);
	}

	public List<Long> getSourceGuids() {
		return sourceGuids;
	}

	@Override
	public void fromObject(Object o) {
		RestorePrivateKeyRequest msg = (RestorePrivateKeyRequest) o;
		this.sourceGuids = msg.sourceGuids;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

}
