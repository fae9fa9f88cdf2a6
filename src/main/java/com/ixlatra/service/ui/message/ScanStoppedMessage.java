/*
 * Like ScanStartedMessage, it keeps the ScanStatsMessage payload and logic and changes only the
 * remote id, which marks the scan-stop event.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

public class ScanStoppedMessage extends ScanStatsMessage implements IServiceMessage {

	private static final long serialVersionUID = 6122675251205041629L;

	public ScanStoppedMessage() {
	}

	public ScanStoppedMessage(ScanStats scanStats) {
		super(scanStats);
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
