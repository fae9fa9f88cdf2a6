package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;

/**
 * User activity as the tray application reports it, for when the service can't read it itself.
 */
public class TrayUserActivityDriver implements IUserActivityDriver {

	private volatile long lastActivityTimeInMs;

	public void setUserActivity(long lastActivityTimeInMs) {
		this.lastActivityTimeInMs = lastActivityTimeInMs;
	}

	public long getLastActivityTimeInMs() {
		return lastActivityTimeInMs;
	}
}
