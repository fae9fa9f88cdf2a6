/*
 * Location that also carries a peer id, a last-activity time set to the moment of construction,
 * and a valid flag that starts false. Constructors built from an ILocation copy only its address
 * and port, not its timeout.
 */
package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;

import java.io.Serializable;
import java.util.Date;

public class PeerLocationM12 extends LocationM12 implements Serializable {

	private static final long serialVersionUID = -1L;
	private long peerId;
	private Date lastActivity = new Date();
	private boolean valid;

	public PeerLocationM12() {
	}

	public PeerLocationM12(long peerId, ILocation location) {
		super(location.getAddress(), location.getPort());
		this.peerId = peerId;
	}

	public PeerLocationM12(long peerId, String address, int port) {
		super(address, port);
		this.peerId = peerId;
	}

	public void setPeerId(long peerId) {
		this.peerId = peerId;
	}

	public long getPeerId() {
		return this.peerId;
	}

	public Date getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(Date lastActivity) {
		this.lastActivity = lastActivity;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@Override
	public String toString() {
		return "[" + peerId + "@" + this.getFullAddress() + "]";
	}

}
