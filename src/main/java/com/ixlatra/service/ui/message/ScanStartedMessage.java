/*
 * Reuses the ScanStatsMessage payload and copying unchanged. Overriding getRemoteId with its own
 * serialVersionUID is what marks this as the scan-start event.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

public class ScanStartedMessage extends ScanStatsMessage implements IServiceMessage {

	private static final long serialVersionUID = -5994640641841988861L;

	public ScanStartedMessage() {
	}

	public ScanStartedMessage(ScanStats scanStats) {
		super(scanStats);
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
