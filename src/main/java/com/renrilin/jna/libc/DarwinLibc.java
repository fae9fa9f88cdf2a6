/*
 * Binds the Mac C library calls through JNA and declares the structures they fill. The field order
 * and widths must match the native 64-bit layouts exactly, since JNA lays out memory field by
 * field. listxattr and getxattr return a length as a NativeLong, the width of the C ssize_t.
 */
package com.renrilin.jna.libc;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The Mac C library calls, with the 64-bit layouts of the structures they fill.
 */
public interface DarwinLibc extends Libc {

	tm localtime(timespec timep);

	int lstat(String path, stat buf);

	int statvfs(String path, statvfs buf);

	int getrlimit(int resource, rlimit rlim);

	int lchflags(String path, int flags);

	NativeLong listxattr(String path, Pointer namebuf, int size, int options);

	NativeLong getxattr(String path, String name, Pointer value, int size, int position, int options);

	int setxattr(String path, String name, Pointer value, int size, int position, int options);

	/** tv_sec comes first, so a timespec also serves as the time_t that localtime() reads. */
	@Structure.FieldOrder({ "tv_sec", "tv_nsec" })
	public static class timespec extends Structure {
		public NativeLong tv_sec;
		public NativeLong tv_nsec;
	}

	/**
	 * tm_gmtoff and tm_zone follow the standard fields, so the structure matches the larger BSD
	 * struct tm that localtime fills.
	 */
	@Structure.FieldOrder({ "tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday",
			"tm_isdst", "tm_gmtoff", "tm_zone" })
	public static class tm extends Structure {
		public int tm_sec;
		public int tm_min;
		public int tm_hour;
		public int tm_mday;
		public int tm_mon;
		public int tm_year;
		public int tm_wday;
		public int tm_yday;
		public int tm_isdst;
		public NativeLong tm_gmtoff;
		public Pointer tm_zone;
	}

	/**
	 * Mode and link count are 16-bit; a wrong width here would shift every later field, such as
	 * st_size.
	 */
	@Structure.FieldOrder({ "st_dev", "st_mode", "st_nlink", "st_ino", "st_uid", "st_gid", "st_rdev", "st_atime",
			"st_mtime", "st_ctime", "st_birthtime", "st_size", "st_blocks", "st_blksize", "st_flags", "st_gen",
			"st_lspare", "st_qspare" })
	public static class stat extends Structure {
		public int st_dev;
		public short st_mode;
		public short st_nlink;
		public long st_ino;
		public int st_uid;
		public int st_gid;
		public int st_rdev;
		public timespec st_atime;
		public timespec st_mtime;
		public timespec st_ctime;
		public timespec st_birthtime;
		public long st_size;
		public long st_blocks;
		public int st_blksize;
		public int st_flags;
		public int st_gen;
		public int st_lspare;
		// st_qspare must keep two elements so the structure's total size matches the native one.
		public long[] st_qspare = new long[2];
	}

	/**
	 * The block and file counts are declared as 32-bit ints, and the other fields are native
	 * longs.
	 */
	@Structure.FieldOrder({ "f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree",
			"f_favail", "f_fsid", "f_flag", "f_namemax" })
	public static class statvfs extends Structure {
		public NativeLong f_bsize;
		public NativeLong f_frsize;
		public int f_blocks;
		public int f_bfree;
		public int f_bavail;
		public int f_files;
		public int f_ffree;
		public int f_favail;
		public NativeLong f_fsid;
		public NativeLong f_flag;
		public NativeLong f_namemax;
	}

	@Structure.FieldOrder({ "rlim_cur", "rlim_max" })
	public static class rlimit extends Structure {
		// rlim_cur is the current limit, and rlim_max is the ceiling it may be raised to.
		public long rlim_cur;
		public long rlim_max;
	}
}
