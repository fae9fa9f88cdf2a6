package com.renrilin.os.posix;

import com.renrilin.jna.Platform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import jtux.UProcess;

/**
 * POSIX process calls for Mac, Linux and Solaris. A failed id call is logged and gives -1.
 */
public class PosixProcessCommands {

	private static final Logger log = LoggerFactory.getLogger(PosixProcessCommands.class.getName());

	private static Platform platform;

	private static synchronized Platform getPlatform() {
		if (platform == null) {
			platform = PlatformFactory.getPlatform();
		}
		return platform;
	}

	public static int getuid() {
		try {
			return getPlatform().getuid();
		} catch (PlatformException e) {
			log.warn(e.getMessage(), e);
			return -1;
		}
	}

	public static int getgid() {
		try {
			return getPlatform().getgid();
		} catch (PlatformException e) {
			log.warn(e.getMessage(), e);
			return -1;
		}
	}

	public static int getpid() {
		try {
			return getPlatform().getpid();
		} catch (PlatformException e) {
			log.warn(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * @return the soft and hard limits on open files; both -1 if they can't be read
	 */
	public static UProcess.s_rlimit getOpenFilesLimit() {
		UProcess.s_rlimit rlimit = new UProcess.s_rlimit();
		try {
			UProcess.getrlimit(UProcess.RLIMIT_NOFILE, rlimit);
		} catch (Exception e) {
			log.warn("getrlimit failed, " + e);
			rlimit.rlim_cur = -1;
			rlimit.rlim_max = -1;
		}
		return rlimit;
	}
}
