/*
 * Maps the Platform operations common to the libc ports onto the Libc wrapper that a subclass
 * returns from getLibc, and turns native failures into PlatformException. Most methods follow one
 * shape: call libc, treat a nonzero (or -1) result as failure, read errno with
 * Native.getLastError, and throw with that errno in the message. A PlatformException raised inside
 * the try is rethrown unchanged so the outer catch does not wrap it again. Any other exception,
 * such as a failure to bind the native function, is wrapped with its cause. The int methods that
 * reject rv != 0 can therefore only return 0.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;

public abstract class AbstractPlatform implements Platform {
	/**
	 * Get <code>Libc</code> wrapper.
	 * Each platform should provide an implementation.
	 * @return <code>Libc</code> wrapper.
	 */
	abstract Libc getLibc();

	@Override
	public int getuid() throws PlatformException {
		try {
			// getuid, getgid and getpid have no return-code check because the result is the value
			// itself; only a Java exception from the call is wrapped.
			return getLibc().getuid();
		} catch (Exception e) {
			throw new PlatformException("Exception in getuid() " + e, e);
		}
	}

	@Override
	public int getgid() throws PlatformException {
		try {
			return getLibc().getgid();
		} catch (Exception e) {
			throw new PlatformException("Exception in getgid() " + e, e);
		}
	}

	@Override
	public int getpid() throws PlatformException {
		try {
			return getLibc().getpid();
		} catch (Exception e) {
			throw new PlatformException("Exception in getpid() " + e, e);
		}
	}

	@Override
	public int chmod(String path, int mode) throws PlatformException {
		try {
			// The path is made absolute against the working directory before it reaches libc, so a
			// relative path resolves the same way java.io.File would resolve it.
			File file = new File(path);
			int rv = getLibc().chmod(file.getAbsolutePath(), mode);
			if (rv != 0) {
				// errno is read straight after the failing call; Native.getLastError gives the
				// value JNA saved for this thread after its last native call, so no other native
				// call may come between.
				int errno = Native.getLastError();
				throw new PlatformException("Exception in chmod() for file=" + file + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in chmod() " + e, e);
		}
	}

	@Override
	public int chown(String path, int owner, int group) throws PlatformException {
		try {
			File file = new File(path);
			int rv = getLibc().chown(file.getAbsolutePath(), owner, group);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Exception in chown() for file=" + file + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in chown() " + e, e);
		}
	}

	@Override
	public int lchown(String path, int owner, int group) throws PlatformException {
		try {
			File file = new File(path);
			// lchown acts on a symbolic link itself rather than on its target, which is why it is
			// kept apart from chown.
			int rv = getLibc().lchown(file.getAbsolutePath(), owner, group);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Exception in chown() for file=" + file + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in lchown() " + e, e);
		}
	}

	@Override
	public int link(String src, String link) throws PlatformException {

		try {

			// Unlike chmod and chown, both paths go to libc as given, without making them
			// absolute, so relative paths are resolved by the kernel.
			int rv = getLibc().link(src, link);

			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Exception in link() for actualFilePath=" + src + ", linkPath=" + link + ", "
						+ errno);
			}

			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in link() " + e, e);
		}
	}

	@Override
	public String readlink(String path) throws PlatformException {
		try {
			File file = new File(path);
			// readlink writes no terminating NUL and returns the byte count, and at most 1024
			// bytes of the target are returned because the buffer and the size passed are both
			// 1024.
			Memory memory = new Memory(1024);
			int rv = getLibc().readlink(file.getAbsolutePath(), memory, 1024);
			if (rv == -1) {
				int errno = Native.getLastError();
				throw new PlatformException("Exception in readlink() for file=" + file + ", " + errno);
			}
			// Only the first rv bytes are decoded, e.g. a target "dir/a" gives rv=5 and copies
			// bytes 0 to 4.
			return Native.toString(memory.getByteArray(0, rv));
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in readlink() " + e, e);
		}
	}

	@Override
	public int symlink(String src, String link) throws PlatformException {
		try {
			int rv = getLibc().symlink(src, link);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Exception in symlink() for actualFilePath=" + src + ", softLinkPath=" + link
						+ ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in symlink() " + e, e);
		}
	}

	@Override
	public int unlink(String path) throws PlatformException {
		try {
			int rv = getLibc().unlink(path);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Exception in unlink() for softLinkPath=" + path + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in unlink() " + e, e);
		}
	}

	@Override
	public double[] getLoadAverages() throws PlatformException {
		try {
			// Declare results
			double[] rv = new double[3];
			
			// getloadavg fills up to 3 samples and returns how many it stored, or -1; only -1 is
			// treated as failure, and no errno is read here.
			if (getLibc().getloadavg(rv, 3) == -1) {
				throw new PlatformException("Exception in getLoadAverages(): load could not be obtained");
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in getLoadAverages() " + e, e);
		}
	}
	
	/**
	 * Creates a named pipe. mode is a short and is reported in the message as a signed decimal,
	 * e.g. octal 0644 appears as 420.
	 */
	public int mkfifo(String path, short mode) throws PlatformException {
		try {
			int rv = getLibc().mkfifo(path, mode);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Exception in mkfifo() for path=" + path + ", mode=" + mode
						+ ", errno=" + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in mkfifo() " + e, e);
		}
	}
	
	/**
	 * dev is passed through unchanged, and failures carry errno the same way as in mkfifo.
	 */
	public int mknod(String path, short mode, int dev) throws PlatformException {
		try {
			int rv = getLibc().mknod(path, mode, dev);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Exception in mknod() for path=" + path + ", mode=" + mode
						+ ", errno=" + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Exception in mknod() " + e, e);
		}
	}

}
