package com.renrilin.activity;

/**
 * Told by the UserActivityWatcher when the user goes idle and comes back.
 */
public interface IUserActivityListener {

	public void idle();

	public void active();
}
