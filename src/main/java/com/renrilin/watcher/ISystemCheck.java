package com.renrilin.watcher;

/**
 * A check the SystemWatcher runs again and again.
 */
public interface ISystemCheck {

	/** milliseconds between two runs */
	public long getDelay();

	/** runs the check; false ends it */
	public boolean performCheck();
}
