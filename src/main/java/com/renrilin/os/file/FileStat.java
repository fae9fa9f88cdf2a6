/*
 * Takes an immutable snapshot of one file's existence, type, size and times. On non-Windows
 * systems getFileStat first asks PosixFileCommands.lstat and decodes the type bits of st_mode
 * itself. On Windows, or when lstat returns null, it falls back to java.io.File, where access and
 * creation times both copy lastModified. Types are plain byte codes from Type, checked by the
 * static isX helpers, which the instance methods reuse. getFile rebuilds the matching File
 * subclass from a stored code, path and length.
 */
package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;

import jtux.UFile;

/**
 * This class is here to encapsulate all of the stat calls and do them the same way across implementations. This class
 * calls lstat if not on Windows, and falls back to File otherwise.
 *
 * This class is immutable.
 *
 */
public final class FileStat implements Serializable {
	private static final long serialVersionUID = 6618806062914189932L;

	private final File file;
	/**
	 * Path from FileUtility.getSafePath, used for comparison, in toString, and to build the Path
	 * in getPath.
	 */
	private final String safePath;

	///
	/// Possible types of file stats
	///

	public static interface Type {
		/**
		 * Codes run from -1 to 8 with no gaps; isValidType and isSpecialFile depend on those
		 * bounds.
		 */
		public static final byte UNKNOWN = -1;
		public static final byte FILE = 0;
		public static final byte DIR = 1;
		public static final byte WIN_NDS = 2;
		public static final byte MAC_RSRC = 3;
		public static final byte SYMLINK = 4;
		public static final byte FIFO = 5;
		public static final byte BLOCK_DEVICE = 6;
		public static final byte CHAR_DEVICE = 7;
		public static final byte SOCKET = 8;
	}

	private final boolean exists;
	private final byte fileType;
	private final long length;
	private final long lastModified;
	private final long lastAccess;
	private final long created;

	/**
	 * Used only for files that do not exist: the type reads as FILE and every number is zero.
	 */
	private FileStat(final File file, final String safePath, final boolean exists) {
		this.file = file;
		this.safePath = safePath;
		this.exists = exists;
		this.fileType = Type.FILE;
		this.length = 0;
		this.lastModified = 0;
		this.lastAccess = 0;
		this.created = 0;
	}

	private FileStat(
			final File file,
			final String safePath,
			final boolean exists,
			final byte type,
			final long length,
			final long lastModified,
			final long lastAccess,
			final long created) {
		this.file = file;
		this.safePath = safePath;
		this.exists = exists;
		this.fileType = type;
		this.length = length;
		this.lastModified = lastModified;
		this.lastAccess = lastAccess;
		this.created = created;
	}


	public File getFile() {
		return file;
	}

	/**
	 * Unique comparable String path.
	 */
	public String getSafePath() {
		return safePath;
	}

	public Path getPath() {
		return new Path(safePath, isDirectory());
	}

	public boolean exists() {
		return exists;
	}

	/**
	 * Type of file (see FileStat.Type)
	 */
	public byte getFileType() {
		return fileType;
	}

	/**
	 * Length of file
	 */
	public long length() {
		return length;
	}

	/**
	 * Date file was last modified
	 */
	public long lastModified() {
		return lastModified;
	}

	/**
	 * Date of last access
	 */
	public long lastAccess() {
		return lastAccess;
	}

	/**
	 * Create time of the file
	 */
	public long created() {
		return created;
	}

	public boolean isFile() {
		return isFile(fileType);
	}

	public boolean isDirectory() {
		return isDirectory(fileType);
	}

	public boolean isSymlink() {
		return isSymlink(fileType);
	}

	public boolean isResourceFile() {
		return isResourceFile(fileType);
	}

	public boolean isFIFO() {
		return isFIFO(fileType);
	}

	public boolean isBlockDevice() {
		return isBlockDevice(fileType);
	}

	public boolean isCharacterDevice() {
		return isCharacterDevice(fileType);
	}

	public boolean isSocket() {
		return isSocket(fileType);
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("FileStat[");
		buffer.append(safePath);
		buffer.append(", exists = ").append(exists);
		buffer.append(", fileType = ").append(fileType);
		buffer.append(", length = ").append(length);
		buffer.append(", lastModified = ").append(lastModified);
		buffer.append(", lastAccess = ").append(lastAccess);
		buffer.append(", created = ").append(created);
		buffer.append("]");
		return buffer.toString();
	}

	public static final FileStat getFileStat(final String path) {
		return getFileStat(new File(path));
	}

	public static final FileStat getFileStat(final File file) {
		return getFileStat(file, Type.UNKNOWN);
	}

	/**
	 * Returns the filestat for the given file. If a file type is specified, that type is trusted.
	 *
	 * @param file
	 * @param fileType previously calculated file type. if type is unknown, it will be recalculated
	 */
	public static final FileStat getFileStat(final File file, byte fileType) {
		// Computed once and shared by every branch below, including the not-found result.
		final String safePath = FileUtility.getSafePath(file);
		if (!SystemProperties.isOs(Os.Windows)) {
			// try and get the stat via lstat
			final UFile.s_stat s = PosixFileCommands.lstat(file);
			if (s != null) {
				// A type the caller passes in is kept as is; the mode bits are read only when the
				// type is UNKNOWN.
				if (fileType == Type.UNKNOWN) {
					if (file instanceof ResourceForkFile) {
						fileType = Type.MAC_RSRC;
					} else {
						// file type bits of st_mode
						switch (s.st_mode & 0xf000) {
							case 16384:
								fileType = Type.DIR;
								break;
							case 32768:
								fileType = Type.FILE;
								break;
							case 40960:
								fileType = Type.SYMLINK;
								break;
							case 4096:
								fileType = Type.FIFO;
								break;
							case 24576:
								fileType = Type.BLOCK_DEVICE;
								break;
							case 8192:
								fileType = Type.CHAR_DEVICE;
								break;
							case 49152:
								fileType = Type.SOCKET;
								break;
						}

					}
				}
				// Only plain files and resource types keep st_size; a directory, symlink or device
				// reports length 0.
				final long length = (fileType != Type.FILE && !isResourceFile(fileType)) ? 0 : s.st_size;
				// The stat times are in seconds and are scaled to milliseconds, the same unit
				// File.lastModified returns.
				final long lastModified = s.st_mtime * 1000L;
				final long lastAccess = s.st_atime * 1000L;
				// The created value is taken from st_ctime.
				final long created = s.st_ctime * 1000L;

				return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
			}
		}

		// if we failed in stat or we're on windows, try and get the info from File
		if (!file.exists()) {
			// Reached only when lstat returned null or on Windows, and only if File.exists is
			// false.
			return new FileStat(file, safePath, false);
		}

		return getFromFile(file, safePath, fileType);
	}

	private static final FileStat getFromFile(final File file, final String safePath, byte fileType) {
		if (fileType == Type.UNKNOWN) {
			fileType = getFileType(file);
		}
		// Same length rule as the lstat path, but the size comes from File.length.
		final long length = (fileType != Type.FILE && !isResourceFile(fileType)) ? 0 : file.length();
		final long lastModified = file.lastModified();
		// File gives no access or creation time, so both repeat the modification time.
		final long lastAccess = lastModified;
		final long created = lastModified;
		return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
	}

	public static byte getFileType(final File file) {
		// The symlink test runs first, so a link is reported as SYMLINK whatever it points to or
		// whatever File subclass wraps it.
		if (isSymlink(file)) {
			return FileStat.Type.SYMLINK;
		} else if (file instanceof NamedStreamFile) {
			return Type.WIN_NDS;
		} else if (file instanceof ResourceForkFile) {
			return Type.MAC_RSRC;
		} else {
			return (FileUtility.isDirectory(file)) ? FileStat.Type.DIR : FileStat.Type.FILE;
		}
	}

	/**
	 * Returns whether file is a symlink.
	 *
	 * @param file
	 */
	public static boolean isSymlink(final File file) {
		// Always false on Windows, so there getFileType never returns SYMLINK.
		if (SystemProperties.isOs(Os.Windows)) {
			return false;
		} else {
			return PosixFileCommands.isSymlink(file);
		}
	}

	public static boolean isFile(final byte fileType) {
		return fileType == Type.FILE;
	}

	public static boolean isDirectory(final byte fileType) {
		return fileType == Type.DIR;
	}

	public static boolean isSymlink(final byte fileType) {
		return fileType == Type.SYMLINK;
	}

	public static boolean isResourceFile(final byte fileType) {
		// Both stream kinds count as resource files, which is why they keep a real length in
		// getFileStat.
		return fileType == Type.WIN_NDS || fileType == Type.MAC_RSRC;
	}

	public static boolean isSpecialFile(final byte fileType) {
		// Range check across FIFO, BLOCK_DEVICE, CHAR_DEVICE and SOCKET (5 to 8), so it relies on
		// those codes being consecutive.
		return fileType >= Type.FIFO && fileType <= Type.SOCKET;
	}

	public static boolean isFIFO(final byte fileType) {
		return fileType == Type.FIFO;
	}

	public static boolean isDevice(final byte fileType) {
		return isBlockDevice(fileType) || isCharacterDevice(fileType);
	}

	public static boolean isBlockDevice(final byte fileType) {
		return fileType == Type.BLOCK_DEVICE;
	}

	public static boolean isCharacterDevice(final byte fileType) {
		return fileType == Type.CHAR_DEVICE;
	}

	public static boolean isSocket(final byte fileType) {
		return fileType == Type.SOCKET;
	}

	public static boolean isValidType(final byte fileType) {
		// Accepts UNKNOWN and every Type constant, -1 through 8 inclusive.
		return (fileType >= -1 && fileType <= 8);
	}

	public static File getFile(final byte type, final String path, final long length) {
		// The length argument is used only for the WIN_NDS case; other types ignore it.
		if (type == Type.WIN_NDS) {
			return new NamedStreamFile(path, length);
		} else if (type == Type.MAC_RSRC) {
			return new ResourceForkFile(path);
		} else {
			return new File(path);
		}
	}


}
