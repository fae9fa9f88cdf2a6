package com.renrilin.jna.types;

/**
 * A resource limit: the soft (current) and hard (maximum) values.
 */
public class Rlimit {

	public final long rlim_cur;
	public final long rlim_max;

	public Rlimit(long rlim_cur, long rlim_max) {
		this.rlim_cur = rlim_cur;
		this.rlim_max = rlim_max;
	}

	@Override
	public String toString() {
		return "cur=" + rlim_cur + ", max=" + rlim_max;
	}
}
