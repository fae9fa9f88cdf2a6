package com.renrilin.os.win.process;

/**
 * The Windows process priority classes, from lowest to highest.
 */
public enum WindowsPriorityClass {
	IDLE,
	BELOW_NORMAL,
	NORMAL,
	ABOVE_NORMAL,
	HIGH,
	REALTIME
}
