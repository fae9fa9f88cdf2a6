/*
 * Implements the platform layer for Darwin by binding the C library once through JNA and routing
 * both the shared AbstractPlatform calls and Darwin-only ones through it. Unlike the base class,
 * most methods here log a failure and return null or the raw return code instead of throwing. File
 * metadata comes from lstat, with each timestamp turned into a Date through localtime, and
 * isSymlink builds on lstat. Extended attributes use a size-then-fetch pattern: listxattr or
 * getxattr is called first with a null buffer to learn the length, then again with a buffer of
 * that size. getXAttrs combines the two calls for each name.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.DarwinLibc;
import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.jna.types.XAttr;
import com.renrilin.jna.types.XAttrs;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Arrays1_6;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class DarwinPlatform extends AbstractPlatform {

	private static final Logger log = LoggerFactory.getLogger(DarwinPlatform.class.getName());

	/**
	 * Bound once in the constructor and shared by every call; getLibc hands this same instance to
	 * the base-class methods.
	 */
	private final DarwinLibc lib;


	/**
	 * Resource limits.
	 */
	enum Rlimit {

		/**
		 * These are Darwin resource numbers passed straight to getrlimit. They differ from Linux,
		 * where NOFILE is 7 rather than 8.
		 */
		RLIMIT_CPU(0),
		RLIMIT_FSIZE(1),
		RLIMIT_DATA(2),
		RLIMIT_STACK(3),
		RLIMIT_CORE(4),
		RLIMIT_NOFILE(8);

		private final int value;

		Rlimit(int arg) {
			this.value = arg;
		}

		public int getValue() {
			return this.value;
		}
	}

	protected DarwinPlatform() {
		// Native.loadLibrary throws if the C library cannot be bound, so construction fails
		// instead of leaving lib unset.
		lib = Native.loadLibrary("c", DarwinLibc.class);
	}

	@Override
	Libc getLibc() {
		return lib;
	}

	public com.renrilin.jna.types.Rlimit getrlimit(DarwinPlatform.Rlimit resource) {

		DarwinLibc.rlimit struct = new DarwinLibc.rlimit();
		// resource.getValue() is the Darwin number, e.g. RLIMIT_NOFILE sends 8.
		int rv = lib.getrlimit(resource.getValue(), struct);

		if (rv != 0) {
			int errno = Native.getLastError();
			log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
			// Failure is logged at warn and reported as null, so callers such as getOpenFilesLimit
			// receive null rather than an exception.
			return null;
		}

		return new com.renrilin.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
	}

	@Override
	public DarwinStat lstat(String path) {

		File file = new File(path);

		DarwinLibc.stat stat = new DarwinLibc.stat();
		int rv = lib.lstat(file.getAbsolutePath(), stat);

		if (rv == 0) {

			DarwinLibc.tm result;
			// tm_year counts years since 1900 and tm_mon is already 0-based like
			// GregorianCalendar's month, so only the year is adjusted; each tm is read into a
			// calendar before result is reused, and whole seconds are kept.
			result = lib.localtime(stat.st_atime);
			GregorianCalendar atime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);

			result = lib.localtime(stat.st_ctime);
			GregorianCalendar ctime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);

			result = lib.localtime(stat.st_mtime);
			GregorianCalendar mtime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);

			// DarwinStat carries st_flags in addition to the common fields; these are the file
			// flags that lchflags changes.
			return new DarwinStat(stat.st_dev, stat.st_ino, stat.st_mode, stat.st_nlink, stat.st_uid, stat.st_gid,
					stat.st_rdev, stat.st_size, stat.st_blksize, stat.st_blocks, atime.getTime(), ctime.getTime(),
					mtime.getTime(), stat.st_flags);
		}

		int errno = Native.getLastError();
		// The error is logged only when the file exists, so a missing path returns null quietly;
		// in either case the caller gets null.
		if (file.exists()) {
			log.trace("Error in lstat() for file=" + file + ", " + errno);
		}
		return null;
	}

	@Override
	public Statvfs statvfs(String path) {

		File file = new File(path);

		DarwinLibc.statvfs statvfs = new DarwinLibc.statvfs();
		int rv = lib.statvfs(file.getAbsolutePath(), statvfs);

		if (rv == 0) {
			// f_frsize and f_namemax are native longs widened with longValue, while the block and
			// file counts pass as they are.
			return new Statvfs(statvfs.f_frsize.longValue(), statvfs.f_blocks, statvfs.f_bavail, statvfs.f_bfree,
					statvfs.f_namemax.longValue(), statvfs.f_favail);
		}

		int errno = Native.getLastError();

		if (file.exists()) {
			if (errno == 84) { // Value too large for defined data type
				log.info("Value too large for statfvs structure, using dummy data for " + file + ", e=" + errno);
				// A fixed Statvfs with a 4096-byte fragment size and equal large block counts is
				// returned in place of null, so the caller still receives an object.
				return new Statvfs(4096, 1125899906842624l, 1125899906842624l, 0, 0, 0);
			}

			log.warn("Exception in statvfs() for file=" + file + ", " + errno);
		}

		return null;
	}

	@Override
	public Utsname uname() throws PlatformException {
		return null;
	}

	@Override
	public boolean isSymlink(File file) {
		// lstat does not follow links, so the mode describes the link itself; a null Stat for a
		// missing or unreadable path counts as not a link.
		Stat s = lstat(file.getAbsolutePath());
		return s != null && s.isSymlink();
	}

	@Override
	public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
		return getrlimit(Rlimit.RLIMIT_NOFILE);
	}

	/*
	 * Change the flags for a file or directory (do not follow symbolic links)
	 */
	@Override
	public int lchflags(String path, int flags) {

		// The libc result is returned directly and a failure is only logged at info, so callers
		// must test for a nonzero value.
		int rv = lib.lchflags(path, flags);

		if (rv != 0) {
			int errno = Native.getLastError();
			log.info("Exception in lchflags() for path=" + path + ", flags=" + flags + ", errno=" + errno);
		}

		return rv;
	}

	/*
	 * Extended attributes
	 */

	private static final String XATTR_RESOURCE_FORK_NAME = "com.apple.ResourceFork";

	/*
	 * Option for listxattr, getxattr and setxattr: don't follow symbolic links.
	 */
	private static final int XATTR_NOFOLLOW = 0x0001;

	@Override
	public XAttrs getXAttrs(String path, boolean excludeResourceForks) {

		// A container is always returned; it stays empty when the path has no attributes or when
		// listing fails.
		XAttrs xattrs = new XAttrs();

		// Get list of attrs
		ArrayList<String> names = listxattr(path);
		if (names != null && names.size() > 0) {

			for (String name : names) {

				// The resource fork entry is skipped by an exact name match before its value is
				// read, so its data is never fetched.
				if (excludeResourceForks && XATTR_RESOURCE_FORK_NAME.equals(name)) {

					if (log.isTraceEnabled()) {
						log.trace("getXAttrs(): Excluding resource fork xattr for path=" + path + ", name=" + name);
					}

				} else {

					// Get values
					byte[] value = getxattr(path, name);
					// An attribute whose value is empty or unreadable yields null from getxattr
					// and is left out rather than stored empty.
					if (value != null) {
						xattrs.add(new XAttr(name, value));
					}
				}
			}
		}

		return xattrs;
	}

	@Override
	public void setXAttrs(String path, XAttrs xattrs) {

		ArrayList<XAttr> list = xattrs.getAttrs();
		// Each attribute is written on its own, and setxattr only logs a failure, so later
		// attributes are still attempted.
		for (XAttr x : list) {
			setxattr(path, x.getNameAsString(), x.getValue());
		}
	}

	@Override
	public ArrayList<String> listxattr(String path) {

		// The first pass, with a null buffer and size 0, returns the total length of the
		// NUL-separated name list; 0 (no attributes) and -1 (error) both give null.
		NativeLong rv = lib.listxattr(path, null, 0, XATTR_NOFOLLOW);
		int resultSize = rv.intValue();
		if (resultSize < 1) {
			return null;
		}

		Memory mem = new Memory(resultSize);

		try {
			// The second pass fills the buffer, and the length written is taken from this call's
			// result, with -1 still possible if the list changed in between.
			rv = lib.listxattr(path, mem, resultSize, XATTR_NOFOLLOW);
			resultSize = rv.intValue();

			if (resultSize == -1) {
				return null;
			}
			ArrayList<String> names = getStrings(mem.getByteArray(0, resultSize), resultSize);

			return names;

		} finally {
			// clear() zeroes the native buffer and runs even if getStrings throws.
			mem.clear();
		}
	}

	@Override
	public byte[] getxattr(String path, String name) {

		// Get actual value length
		NativeLong rv = lib.getxattr(path, name, null, 0, 0, XATTR_NOFOLLOW);

		int resultSize = rv.intValue();

		// Below 1 covers both a missing attribute (-1) and an empty value (0), and both return
		// null.
		if (resultSize < 1) {
			return null;
		}

		Memory mem = new Memory(resultSize);

		// Get actual xattr value
		rv = lib.getxattr(path, name, mem, resultSize, 0, XATTR_NOFOLLOW);

		resultSize = rv.intValue();

		if (resultSize == -1) {
			return null;
		}

		// Only resultSize bytes are copied, the length the second call reports.
		byte[] bytes = mem.getByteArray(0, resultSize);
		mem.clear();
		return bytes;
	}

	@Override
	public void setxattr(String path, String name, byte[] value) {

		// Buffer for the value
		int size = value.length;
		Memory mem = new Memory(size);
		// The value is copied into native memory because setxattr takes a pointer and a size.
		mem.write(0, value, 0, size);

		try {
			int rv = lib.setxattr(path, name, mem, size, 0, XATTR_NOFOLLOW);

			if (rv != 0) {
				int errno = Native.getLastError();
				log.info("Exception in setxattr() for path=" + path + ", name=" + name + ", errno=" + errno);
			}

		} finally {
			mem.clear();
		}
	}

	/*
	 * Split the buffer into strings, each terminated with 0x00.
	 */
	private ArrayList<String> getStrings(byte[] array, int resultSize) {

		ArrayList<String> names = new ArrayList<String>();

		int from = 0;
		// Each NUL ends a name, and from moves just past it, e.g. bytes 'a','b',0,'c',0 with
		// resultSize 5 give "ab" then "c"; bytes after the last NUL form no name.
		for (int i = 0; i < resultSize; i++) {

			if (array[i] == 0) {

				byte[] copy = Arrays1_6.copyOfRange(array, from, i);
				String s = Native.toString(copy);
				names.add(s);

				from = i + 1;
			}
		}

		return names;
	}
}
