/*
 * A response that carries one ScanStats object, set by the constructor or copied by fromObject
 * after the base response fields. The start and stop subclasses reuse this state and this copying
 * logic.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

public class ScanStatsMessage extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = -4846503168890530044L;

	private ScanStats scanStats;

	public ScanStatsMessage() {
	}

	public ScanStatsMessage(ScanStats scanProgress) {
		scanStats = scanProgress;
	}

	public ScanStats getScanStats() {
		return scanStats;
	}

	@Override
	public void fromObject(Object o) {
		super.fromObject(o);
		final ScanStatsMessage msg = (ScanStatsMessage) o;
		scanStats = msg.scanStats;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

}
