package com.renrilin.io;

/**
 * A Control that is also told of each step done.
 */
public interface ProgressControl extends Control {
	public void increment() throws ControlException;
}
