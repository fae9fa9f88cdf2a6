package com.renrilin.os.posix;

import com.renrilin.jna.Platform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

import jtux.UFile;

/**
 * POSIX file calls for Mac, Linux and Solaris: stat and statvfs through jtux, the others through
 * the platform's C library. A failed call is logged and gives null or false; only symlink throws.
 */
public class PosixFileCommands {

	private static final Logger log = LoggerFactory.getLogger(PosixFileCommands.class.getName());

	/** Owner write permission bit of st_mode. */
	private static final int S_IWUSR = 0200;

	private static Platform platform;

	private static synchronized Platform getPlatform() {
		if (platform == null) {
			platform = PlatformFactory.getPlatform();
		}
		return platform;
	}

	/**
	 * Stats the file itself, not a link's target.
	 *
	 * @return null if the file can't be stat'ed
	 */
	public static UFile.s_stat lstat(File file) {
		UFile.s_stat s = new UFile.s_stat();
		try {
			UFile.lstat(file.getAbsolutePath(), s);
			return s;
		} catch (Exception e) {
			log.trace("lstat failed for " + file + ", " + e);
			return null;
		}
	}

	/**
	 * @return null if the file system can't be read
	 */
	public static UFile.s_statvfs statvfs(File file) {
		UFile.s_statvfs s = new UFile.s_statvfs();
		try {
			UFile.statvfs(file.getAbsolutePath(), s);
			return s;
		} catch (Exception e) {
			log.warn("statvfs failed for " + file + ", " + e);
			return null;
		}
	}

	public static boolean isUserWritable(int mode) {
		return (mode & S_IWUSR) != 0;
	}

	public static boolean isSymlink(File file) {
		UFile.s_stat s = lstat(file);
		return s != null && (s.st_mode & 0170000) == 0120000;
	}

	/**
	 * Unlike File.exists(), true for a link whose target is missing.
	 */
	public static boolean symlinkExists(File file) {
		return isSymlink(file);
	}

	public static void chmod(File file, int mode) {
		try {
			getPlatform().chmod(file.getAbsolutePath(), mode);
		} catch (PlatformException e) {
			log.warn("chmod failed, " + e.getMessage());
		}
	}

	/**
	 * Sets the owner and group of the file, or of the link itself.
	 */
	public static void lchown(File file, long uid, long gid) {
		try {
			getPlatform().lchown(file.getAbsolutePath(), (int) uid, (int) gid);
		} catch (PlatformException e) {
			log.debug("lchown failed, " + e.getMessage());
		}
	}

	/**
	 * @return the link's target, or null if the file is no link
	 */
	public static String readlink(File file) {
		try {
			return getPlatform().readlink(file.getAbsolutePath());
		} catch (PlatformException e) {
			log.trace("readlink failed, " + e.getMessage());
			return null;
		}
	}

	/**
	 * Creates a link at linkPath that points at actualFile, stored as given.
	 */
	public static void symlink(String actualFile, String linkPath) throws IOException {
		try {
			getPlatform().symlink(actualFile, linkPath);
		} catch (PlatformException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
