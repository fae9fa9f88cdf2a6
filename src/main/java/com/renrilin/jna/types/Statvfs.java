package com.renrilin.jna.types;

/**
 * File system figures from statvfs(). Block counts are in f_frsize units.
 */
public class Statvfs {

	public final long f_frsize;
	public final long f_blocks;
	public final long f_bavail;
	public final long f_bfree;
	public final long f_namemax;
	public final long f_favail;

	public Statvfs(long f_frsize, long f_blocks, long f_bavail, long f_bfree, long f_namemax, long f_favail) {
		this.f_frsize = f_frsize;
		this.f_blocks = f_blocks;
		this.f_bavail = f_bavail;
		this.f_bfree = f_bfree;
		this.f_namemax = f_namemax;
		this.f_favail = f_favail;
	}
}
