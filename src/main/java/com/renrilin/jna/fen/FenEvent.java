package com.renrilin.jna.fen;

import com.renrilin.jna.libc.OpenSolarisLibc;

/**
 * One event from a FEN port: the event bits, the path, whether the wait timed out, and the cookie
 * given at port_associate, which tells a directory from a file.
 */
public class FenEvent {

	public enum CookieFlags {
		IS_FILE(1),
		IS_DIRECTORY(2);

		private final int value;

		CookieFlags(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private final int events;
	private final String path;
	private final int timeout;
	private final int cookie;

	public FenEvent(int events, String path, int timeout, int cookie) {
		this.events = events;
		this.path = path;
		this.timeout = timeout;
		this.cookie = cookie;
	}

	public boolean containsEvent(OpenSolarisLibc.FileEvent event) {
		return (events & event.getValue()) != 0;
	}

	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return cookie == CookieFlags.IS_DIRECTORY.getValue();
	}

	public boolean isTimeout() {
		return timeout != 0;
	}

	@Override
	public String toString() {
		return "FenEvent[events=0x" + Integer.toHexString(events) + ", path=" + path + ", timeout=" + timeout
				+ ", directory=" + isDirectory() + "]";
	}
}
