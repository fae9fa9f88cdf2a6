package com.renrilin.activity;

/**
 * Tells when the user last used the computer.
 */
public interface IUserActivityDriver {

	/** the time of the user's last input, in milliseconds since the epoch */
	public long getLastActivityTimeInMs();
}
