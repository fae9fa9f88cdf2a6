package com.renrilin.jna.types;

import java.util.Date;

/**
 * A Mac stat, which adds the BSD file flags (st_flags).
 */
public class DarwinStat extends Stat {

	private final int flags;

	public DarwinStat(long dev, long ino, long mode, int nlink, int uid, int gid, long rdev, long size, long blksize,
			long blocks, Date atime, Date ctime, Date mtime, int flags) {
		super(dev, ino, mode, nlink, uid, gid, rdev, size, blksize, blocks, atime, ctime, mtime);
		this.flags = flags;
	}

	public int getStFlags() {
		return flags;
	}
}
