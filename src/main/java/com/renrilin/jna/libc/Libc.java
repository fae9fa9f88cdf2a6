package com.renrilin.jna.libc;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * The C library calls that every POSIX platform shares. The platform interfaces add their own.
 */
public interface Libc extends Library {

	int getuid();

	int getgid();

	int getpid();

	int chmod(String path, int mode);

	int chown(String path, int owner, int group);

	int lchown(String path, int owner, int group);

	int link(String oldpath, String newpath);

	int readlink(String path, Pointer buf, int bufsiz);

	int symlink(String oldpath, String newpath);

	int unlink(String path);

	int getloadavg(double[] loadavg, int nelem);

	int mkfifo(String path, int mode);

	int mknod(String path, int mode, long dev);

	int read(int fd, Pointer buf, int count);

	int close(int fd);
}
