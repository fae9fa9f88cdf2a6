/*
 * Requests a network link from srcGuid to dstGuid, with a flag for starting a backup. The
 * constructor sets these fields, or fromObject copies them from another instance.
 */
package com.ixlatra.common.cpc.message;

public class CPCEstablishNetworkRequestMessage extends CPCRequestMessage {

	private static final long serialVersionUID = 5427021549357673612L;

	private long srcGuid;
	private boolean startBackup;
	private long dstGuid;

	public CPCEstablishNetworkRequestMessage() {
		super();
	}

	/**
	 * Arguments come in srcGuid, dstGuid, startBackup order, which differs from the field
	 * declaration order, so check call sites before reordering.
	 */
	public CPCEstablishNetworkRequestMessage(long srcGuid, long dstGuid, boolean startBackup) {
		super();
		this.srcGuid = srcGuid;
		this.dstGuid = dstGuid;
		this.startBackup = startBackup;
	}

	public long getSrcGuid() {
		return srcGuid;
	}
	
	public boolean isStartBackup() {
    	return startBackup;
    }

	@Override
	public void fromObject(Object o) {
		CPCEstablishNetworkRequestMessage msg = (CPCEstablishNetworkRequestMessage) o;
		this.srcGuid = msg.srcGuid;
		this.dstGuid = msg.dstGuid;
		this.startBackup = msg.startBackup;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	public long getDstGuid() {
		return dstGuid;
	}

}
