/*
 * Turns a priority class into the Win32 SetPriorityClass flag value.
 */
package com.renrilin.os.win.process;

/**
 * Maps a WindowsPriorityClass to the flag that SetPriorityClass takes.
 */
public class WindowsPriorityClassMapper {

	public static int getPriorityClass(WindowsPriorityClass priorityClass) {
		switch (priorityClass) {
			case IDLE:
				return 0x00000040;
			case BELOW_NORMAL:
				return 0x00004000;
			case ABOVE_NORMAL:
				return 0x00008000;
			case HIGH:
				return 0x00000080;
			case REALTIME:
				return 0x00000100;
			// NORMAL lands here; a null argument throws NullPointerException at the switch.
			default:
				return 0x00000020;
		}
	}
}
