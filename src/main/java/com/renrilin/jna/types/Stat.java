/*
 * Holds the stat fields of one file as plain values and answers a few questions about them. The
 * 13-argument constructor passes a null file system type to the full one. isSymlink reads the file
 * type from the mode bits. toString prints the mode in octal and shows fstype only when it is set.
 */
package com.renrilin.jna.types;

import java.util.Date;

/**
 * The fields of a file's stat structure as lstat() gives them.
 */
public class Stat {

	/**
	 * Mask that keeps only the file-type bits of st_mode, so the permission bits do not affect the
	 * type test.
	 */
	private static final int S_IFMT = 0170000;
	private static final int S_IFLNK = 0120000;

	protected final long dev;
	protected final long ino;
	protected final long mode;
	protected final int nlink;
	protected final int uid;
	protected final int gid;
	protected final long rdev;
	protected final long size;
	protected final long blksize;
	protected final long blocks;
	protected final Date atime;
	protected final Date ctime;
	protected final Date mtime;
	/**
	 * Null unless the 14-argument constructor was given one.
	 */
	protected final String fstype;

	public Stat(long dev, long ino, long mode, int nlink, int uid, int gid, long rdev, long size, long blksize,
			long blocks, Date atime, Date ctime, Date mtime) {
		this(dev, ino, mode, nlink, uid, gid, rdev, size, blksize, blocks, atime, ctime, mtime, null);
	}

	public Stat(long dev, long ino, long mode, int nlink, int uid, int gid, long rdev, long size, long blksize,
			long blocks, Date atime, Date ctime, Date mtime, String fstype) {
		this.dev = dev;
		this.ino = ino;
		this.mode = mode;
		this.nlink = nlink;
		this.uid = uid;
		this.gid = gid;
		this.rdev = rdev;
		this.size = size;
		this.blksize = blksize;
		this.blocks = blocks;
		this.atime = atime;
		this.ctime = ctime;
		this.mtime = mtime;
		this.fstype = fstype;
	}

	public long getInode() {
		return ino;
	}

	public int getHardLinkCount() {
		return nlink;
	}

	public long getSpecialDeviceId() {
		return rdev;
	}

	/**
	 * Example: mode 0120777 & 0170000 gives 0120000, which is a symlink. Mode 0100644 gives
	 * 0100000, which is not.
	 */
	public boolean isSymlink() {
		return (mode & S_IFMT) == S_IFLNK;
	}

	@Override
	public String toString() {
		// The fstype is trimmed before printing, and a null fstype leaves out the whole ",
		// fstype=" part.
		return getClass().getSimpleName() + "[dev=" + dev + ", ino=" + ino + ", mode=" + Long.toOctalString(mode)
				+ ", nlink=" + nlink + ", uid=" + uid + ", gid=" + gid + ", rdev=" + rdev + ", size=" + size
				+ ", blksize=" + blksize + ", blocks=" + blocks + ", atime=" + atime + ", ctime=" + ctime + ", mtime="
				+ mtime + (fstype != null ? ", fstype=" + fstype.trim() : "") + "]";
	}
}
