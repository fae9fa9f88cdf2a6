/*
 * A request that pairs a SourceManifestCopyJob with a new archive location string. Both values are
 * set only through the two-argument constructor, since the class has no setters. fromObject copies
 * the two references from another instance of the same class.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.SourceManifestCopyJob;
import com.renrilin.messaging.message.RequestMessage;

public class MoveJobRequestMessage extends RequestMessage implements IServiceMessage {

	private static final long serialVersionUID = -2462643598789428253L;

	private SourceManifestCopyJob job;
	/**
	 * Held as a plain string; no path checking happens in this class.
	 */
	private String newArchiveLocation;

	public MoveJobRequestMessage() {
	}

	public MoveJobRequestMessage(SourceManifestCopyJob job, String newArchiveLocation) {
		this.job = job;
		this.newArchiveLocation = newArchiveLocation;
	}

	public SourceManifestCopyJob getJob() {
		return job;
	}

	public String getNewArchiveLocation() {
		return newArchiveLocation;
	}

	@Override
	public void fromObject(Object o) {
		MoveJobRequestMessage msg = (MoveJobRequestMessage) o;
		job = msg.job;
		newArchiveLocation = msg.newArchiveLocation;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
