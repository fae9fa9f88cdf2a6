package com.renrilin.jna.inotify;

import com.renrilin.jna.libc.LinuxLibc;

/**
 * One record read from an inotify descriptor: watch descriptor, event mask, cookie, name length and,
 * for an event inside a watched directory, the name of the entry.
 */
public class JNAInotifyEvent {

	public enum Type {
		CREATE(LinuxLibc.IN_CREATE),
		MODIFY(LinuxLibc.IN_MODIFY),
		DELETE(LinuxLibc.IN_DELETE),
		DELETE_SELF(LinuxLibc.IN_DELETE_SELF),
		MOVED_FROM(LinuxLibc.IN_MOVED_FROM),
		MOVED_TO(LinuxLibc.IN_MOVED_TO),
		ATTRIB(LinuxLibc.IN_ATTRIB);

		private final int mask;

		Type(int mask) {
			this.mask = mask;
		}
	}

	public final int wd;
	public final int mask;
	public final int cookie;
	public final int len;
	public final String name;

	public JNAInotifyEvent(int wd, int mask, int cookie, int len) {
		this(wd, mask, cookie, len, null);
	}

	public JNAInotifyEvent(int wd, int mask, int cookie, int len, String name) {
		this.wd = wd;
		this.mask = mask;
		this.cookie = cookie;
		this.len = len;
		this.name = name;
	}

	/**
	 * @return the first type whose bit is set in the mask, or null for an event no type covers
	 */
	public Type getType() {
		for (Type t : Type.values()) {
			if ((mask & t.mask) != 0) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @return whether the IN_ISDIR bit is set, so the subject was a directory even if it is gone now
	 */
	public boolean isDirectory() {
		return (mask & LinuxLibc.IN_ISDIR) != 0;
	}

	@Override
	public String toString() {
		return "JNAInotifyEvent[wd=" + wd + ", mask=0x" + Integer.toHexString(mask) + ", cookie=" + cookie + ", name="
				+ name + "]";
	}
}
