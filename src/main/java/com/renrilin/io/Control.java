package com.renrilin.io;

/**
 * Asked by long-running io work between steps; check() throws to stop the work.
 */
public interface Control {
	public void check() throws ControlException;
}
