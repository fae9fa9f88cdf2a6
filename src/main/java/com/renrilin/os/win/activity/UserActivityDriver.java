package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.jniwrapper.Bool;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

/**
 * The time of the last keyboard or mouse input of the session, from GetLastInputInfo. It reads the
 * input of the session the process runs in, so a service in session 0 has no user input to see;
 * there the tray driver is used.
 */
public class UserActivityDriver implements IUserActivityDriver {

	private static final Library user32 = new Library("user32");
	private static final Library kernel32 = new Library("kernel32");

	/** LASTINPUTINFO: cbSize, then the tick count of the last input. */
	private static class LastInputInfo extends Structure {
		private final UInt32 size = new UInt32(8);
		private final UInt32 time = new UInt32();

		LastInputInfo() {
			init(new Parameter[] { size, time });
		}
	}

	/**
	 * True outside session 0, where services run without a user's input.
	 */
	public static boolean isAvailable() {
		try {
			UInt32 pid = new UInt32();
			kernel32.getFunction("GetCurrentProcessId").invoke(pid);
			UInt32 session = new UInt32();
			Bool ok = new Bool();
			kernel32.getFunction("ProcessIdToSessionId").invoke(ok, new Parameter[] { pid, new Pointer(session) });
			return ok.getValue() && session.getValue() != 0;
		} catch (Throwable e) {
			return false;
		}
	}

	public long getLastActivityTimeInMs() {
		LastInputInfo info = new LastInputInfo();
		Bool ok = new Bool();
		user32.getFunction("GetLastInputInfo").invoke(ok, new Parameter[] { new Pointer(info) });
		UInt32 now = new UInt32();
		kernel32.getFunction("GetTickCount").invoke(now);
		// Tick counts are 32-bit and wrap after 49.7 days; the difference is taken modulo 2^32.
		long idleMs = (now.getValue() - info.time.getValue()) & 0xFFFFFFFFL;
		return System.currentTimeMillis() - idleMs;
	}
}
