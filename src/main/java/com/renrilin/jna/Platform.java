/*
 * Declares the native calls the program makes, wrapped for Java. Most of the common calls declare
 * PlatformException, while lstat and statvfs return null on failure instead. The Linux group
 * (inotify, raw read and close, glibc version) and the Mac group (file flags, extended attributes)
 * have defaults that throw, so an implementation for one system overrides only its own group.
 * getGlibcVersion throws the checked PlatformException, and the other defaults throw
 * UnsupportedOperationException.
 */
package com.renrilin.jna;

import com.renrilin.jna.types.Rlimit;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.jna.types.XAttrs;
import com.sun.jna.Memory;

import java.io.File;
import java.util.ArrayList;

/**
 * Native calls of one operating system, made through JNA. The calls at the end exist on one system
 * only; the others don't have them.
 */
public interface Platform {

	int getuid() throws PlatformException;

	int getgid() throws PlatformException;

	int getpid() throws PlatformException;

	int chmod(String path, int mode) throws PlatformException;

	int chown(String path, int owner, int group) throws PlatformException;

	/**
	 * lchown changes the owner of a symbolic link itself rather than its target, unlike chown.
	 */
	int lchown(String path, int owner, int group) throws PlatformException;

	int link(String src, String link) throws PlatformException;

	String readlink(String path) throws PlatformException;

	int symlink(String src, String link) throws PlatformException;

	int unlink(String path) throws PlatformException;

	double[] getLoadAverages() throws PlatformException;

	/** @return null if the call fails */
	Stat lstat(String path);

	/** @return null if the call fails */
	Statvfs statvfs(String path);

	Utsname uname() throws PlatformException;

	boolean isSymlink(File file);

	Rlimit getOpenFilesLimit();

	// Linux

	default int inotifyInit() {
		throw new UnsupportedOperationException("inotify is Linux only");
	}

	default int inotifyAddWatch(int inotify, File file, int mask) {
		throw new UnsupportedOperationException("inotify is Linux only");
	}

	default int inotifyRemoveWatch(int inotify, int wd) {
		throw new UnsupportedOperationException("inotify is Linux only");
	}

	/**
	 * Throws the checked PlatformException, so callers that already handle it need no extra catch
	 * on other systems.
	 */
	default String getGlibcVersion() throws PlatformException {
		throw new PlatformException("glibc is Linux only");
	}

	/**
	 * read and close act on raw descriptors, such as the one inotifyInit returns.
	 */
	default int read(int fd, Memory buff, int count) {
		throw new UnsupportedOperationException("read is Linux only");
	}

	default int close(int fd) {
		throw new UnsupportedOperationException("close is Linux only");
	}

	// Mac

	default int lchflags(String path, int flags) {
		throw new UnsupportedOperationException("lchflags is Mac only");
	}

	default XAttrs getXAttrs(String path, boolean excludeResourceForks) {
		throw new UnsupportedOperationException("extended attributes are Mac only");
	}

	default void setXAttrs(String path, XAttrs xattrs) {
		throw new UnsupportedOperationException("extended attributes are Mac only");
	}

	default ArrayList<String> listxattr(String path) {
		throw new UnsupportedOperationException("extended attributes are Mac only");
	}

	default byte[] getxattr(String path, String name) {
		throw new UnsupportedOperationException("extended attributes are Mac only");
	}

	default void setxattr(String path, String name, byte[] value) {
		throw new UnsupportedOperationException("extended attributes are Mac only");
	}
}
