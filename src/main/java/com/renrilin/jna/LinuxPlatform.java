/*
 * Implements the platform layer for Linux on the C library bound through JNA. It adds Linux-only
 * calls: inotify, the glibc version query, raw read and close on descriptors, and uname with the
 * domain name field. lstat chooses a 32-bit or a 64-bit stat structure from
 * SystemProperties.isArch64bit and turns each timestamp into a Date through localtime, and
 * isSymlink builds on it. getrlimit, lstat and statvfs log a failure and return null. uname and
 * getGlibcVersion throw PlatformException, and the thin descriptor and inotify wrappers return the
 * raw libc result.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.libc.LinuxLibc;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.GregorianCalendar;

public class LinuxPlatform extends AbstractPlatform {

	private static final Logger log = LoggerFactory.getLogger(LinuxPlatform.class.getName());

	// Wrapper to libc
	private final LinuxLibc lib;

	/**
	 * Resource limits.
	 */
	enum Rlimit {

		RLIMIT_CPU(0),
		RLIMIT_FSIZE(1),
		RLIMIT_DATA(2),
		RLIMIT_STACK(3),
		RLIMIT_CORE(4),
		RLIMIT_RSS(5),
		/**
		 * These are Linux resource numbers passed straight to getrlimit; RLIMIT_RSS appears only
		 * in this enum, not in the Darwin one.
		 */
		RLIMIT_NOFILE(7);

		private final int value;

		Rlimit(int arg) {
			this.value = arg;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Extend {@link Utsname} with the domainname field (non-standard GNU extension).
	 * The Linux libc structure field names are used.
	 */
	class LinuxUtsname extends Utsname {

		/**
		 * Held beside the five standard fields kept by the superclass.
		 */
		protected final String domainname;

		public LinuxUtsname(String sysname, String nodename, String release, String version, String machine,
				String domainname) {
			super(sysname, nodename, release, version, machine);
			this.domainname = domainname;
		}

		public String getDomainName() {
			return domainname;
		}

		@Override
		public String toString() {
			// Appends the domain name to the superclass description.
			return super.toString() + ", domainname: " + getDomainName();
		}
	}

	protected LinuxPlatform() {
		// Native.loadLibrary throws if the C library cannot be bound, so construction fails at
		// once.
		lib = Native.loadLibrary("c", LinuxLibc.class);
	}

	@Override
	Libc getLibc() {
		return lib;
	}

	public com.renrilin.jna.types.Rlimit getrlimit(LinuxPlatform.Rlimit resource) {

		LinuxLibc.rlimit struct = new LinuxLibc.rlimit();
		// resource.getValue() is the Linux number, e.g. RLIMIT_NOFILE sends 7.
		int rv = lib.getrlimit(resource.getValue(), struct);

		if (rv != 0) {
			int errno = Native.getLastError();
			log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
			return null;
		}

		// Unlike Darwin, both limits arrive as native-sized values and are widened with longValue.
		return new com.renrilin.jna.types.Rlimit(struct.rlim_cur.longValue(), struct.rlim_max.longValue());
	}

	// Abstracted call to lib.__lxstat()
	private int lstat(String path, LinuxLibc.stat stat) {
		// __lxstat is the glibc entry point behind lstat; the two overloads differ only in which
		// structure layout they fill.
		return lib.__lxstat(1, path, stat);
	}

	// Abstracted call to lib.__lxstat() for the 64-bit structure
	private int lstat(String path, LinuxLibc.stat64 stat) {
		return lib.__lxstat(1, path, stat);
	}

	@Override
	public Stat lstat(String path) {

		File file = new File(path);

		// The structure is chosen by SystemProperties.isArch64bit: false uses stat, true uses
		// stat64, each with its own field types.
		if (!SystemProperties.isArch64bit()) {

			LinuxLibc.stat stat = new LinuxLibc.stat();
			int rv = lstat(file.getAbsolutePath(), stat);

			if (rv == 0) {

				LinuxLibc.tm result;
				// tm_year counts years since 1900 and tm_mon is already 0-based like the
				// calendar's month, so only the year is adjusted; each tm is read before result is
				// reused.
				result = lib.localtime(stat.st_atime);
				GregorianCalendar atime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
						result.tm_hour, result.tm_min, result.tm_sec);

				result = lib.localtime(stat.st_ctime);
				GregorianCalendar ctime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
						result.tm_hour, result.tm_min, result.tm_sec);

				result = lib.localtime(stat.st_mtime);
				GregorianCalendar mtime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
						result.tm_hour, result.tm_min, result.tm_sec);

				// In the 32-bit structure the device, inode, size and block fields are
				// native-sized, so each is widened with longValue to fit Stat.
				return new Stat(stat.st_dev.longValue(), stat.st_ino.longValue(), stat.st_mode, stat.st_nlink,
						stat.st_uid, stat.st_gid, stat.st_rdev.longValue(), stat.st_size.longValue(), stat.st_blksize
								.longValue(), stat.st_blocks.longValue(), atime.getTime(), ctime.getTime(), mtime
								.getTime());
			}

			int errno = Native.getLastError();
			if (file.exists()) {
				log.trace("Error in lstat() for file=" + file + ", " + errno);
			}

		} else { // 64-bit specific code

			LinuxLibc.stat64 stat = new LinuxLibc.stat64();
			int rv = lstat(file.getAbsolutePath(), stat);

			if (rv == 0) {

				// On 64-bit Linux, pass a time_t struct to lib.localtime() rather than a long
				LinuxLibc.time_t atime = new LinuxLibc.time_t();
				atime.tv_sec = stat.st_atime;
				// Nanoseconds travel in the struct, but the calendar takes whole seconds, so
				// sub-second precision is dropped.
				atime.tv_nsec = stat.st_atimensec;
				LinuxLibc.tm result = lib.localtime(atime);
				GregorianCalendar atimeObj = new GregorianCalendar(1900 + result.tm_year, result.tm_mon,
						result.tm_mday, result.tm_hour, result.tm_min, result.tm_sec);

				LinuxLibc.time_t ctime = new LinuxLibc.time_t();
				ctime.tv_sec = stat.st_ctime;
				ctime.tv_nsec = stat.st_ctimensec;
				result = lib.localtime(ctime);
				GregorianCalendar ctimeObj = new GregorianCalendar(1900 + result.tm_year, result.tm_mon,
						result.tm_mday, result.tm_hour, result.tm_min, result.tm_sec);

				LinuxLibc.time_t mtime = new LinuxLibc.time_t();
				mtime.tv_sec = stat.st_mtime;
				mtime.tv_nsec = stat.st_mtimensec;
				result = lib.localtime(mtime);
				GregorianCalendar mtimeObj = new GregorianCalendar(1900 + result.tm_year, result.tm_mon,
						result.tm_mday, result.tm_hour, result.tm_min, result.tm_sec);

				// In stat64 the device, inode, size and block count are passed as they are, while
				// uid, gid and blksize need an explicit conversion.
				return new Stat(stat.st_dev, stat.st_ino, stat.st_mode, stat.st_nlink, stat.st_uid.intValue(),
						stat.st_gid.intValue(), stat.st_rdev, stat.st_size, stat.st_blksize.longValue(),
						stat.st_blocks, atimeObj.getTime(), ctimeObj.getTime(), mtimeObj.getTime());
			}

			int errno = Native.getLastError();
			// The error is logged only when the file exists, so a missing path returns null
			// without a log entry.
			if (file.exists()) {
				log.trace("Error in lstat() for file=" + file + ", " + errno);
			}
		}

		return null;
	}

	@Override
	public Statvfs statvfs(String path) {

		File file = new File(path);

		LinuxLibc.statvfs statvfs = new LinuxLibc.statvfs();
		int rv = lib.statvfs(file.getAbsolutePath(), statvfs);
		if (rv == 0) {
			return new Statvfs(statvfs.f_frsize.longValue(), statvfs.f_blocks, statvfs.f_bavail, statvfs.f_bfree,
					statvfs.f_namemax.longValue(), statvfs.f_favail);
		}

		int errno = Native.getLastError();
		if (file.exists()) {
			if (errno == 75) { // Value too large for defined data type
				log.info("Value too large for statfvs structure, using dummy data for " + file + ", e=" + errno);
				// Placeholder figures are returned instead of null so the caller still gets an
				// object, just as the Darwin class does for its own errno value.
				return new Statvfs(4096, 1125899906842624l, 1125899906842624l, 0, 0, 0);
			}

			log.warn("Error in statvfs() for file=" + file + ", " + errno);
		}

		return null;
	}

	@Override
	public Utsname uname() throws PlatformException {

		try {
			LinuxLibc.utsname utsname = new LinuxLibc.utsname();
			int rv = lib.uname(utsname);
			if (rv != 0) {
				// Any failure, including this nonzero return, surfaces from the catch below as a
				// PlatformException whose cause holds the detail.
				throw new PlatformException("Error trying to get uname struct, error: " + Native.getLastError());
			}

			return new LinuxUtsname(new String(utsname.sysname), new String(utsname.nodename),
					new String(utsname.release), new String(utsname.version), new String(utsname.machine), new String(
							utsname.domainname));
		} catch (Exception e) {
			throw new PlatformException("Exception in uname()", e);
		}

	}

	@Override
	public boolean isSymlink(File file) {
		Stat s = lstat(file.getAbsolutePath());
		return s != null && s.isSymlink();
	}

	@Override
	public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
		return getrlimit(Rlimit.RLIMIT_NOFILE);
	}

	@Override
	public int inotifyInit() {
		// Returns the new inotify descriptor, or -1 on failure, and leaves errno for the caller to
		// read.
		return lib.inotify_init();
	}

	@Override
	public int inotifyAddWatch(int inotify, File file, int mask) {
		// The path is made absolute first, and the watch descriptor returned is the wd that
		// inotifyRemoveWatch later takes.
		return lib.inotify_add_watch(inotify, file.getAbsolutePath(), mask);
	}

	@Override
	public int inotifyRemoveWatch(int inotify, int wd) {
		return lib.inotify_rm_watch(inotify, wd);
	}

	@Override
	public String getGlibcVersion() throws PlatformException {
		try {
			// Returns the version string reported by the loaded glibc.
			return lib.gnu_get_libc_version();
		} catch (Exception e) {
			throw new PlatformException("Exception in uname()", e);
		}
	}

	@Override
	public int read(int fd, Memory buff, int count) {
		// Reads up to count bytes into buff and returns the number read, 0 at end of file, or -1;
		// count must not exceed the size of buff.
		return lib.read(fd, buff, count);
	}

	@Override
	public int close(int fd) {
		return lib.close(fd);
	}
}
