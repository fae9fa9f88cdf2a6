package com.renrilin.io;

import com.renrilin.crypto.ByteBufferMD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.ReadBufferMD5;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtility {

	private static final Logger log = LoggerFactory.getLogger(FileUtility.class.getName());

	public static final char SEP_CHAR = '/';
	public static final String SEP = "" + SEP_CHAR;
	public static final char DOT_CHAR = '.';
	public static final String DOT = "" + DOT_CHAR;
	public static final String COLON = ":";
	public static final char COLON_CHAR = ':';
	public static final char LOWER_A_CHAR = 'a';
	public static final String EMPTY = "";
	public static final String DRIVE = "//"; // windows drive is like //x/
	public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";

	public static final String[] MAC_BUNDLE_EXTENSIONS = { ".oo3", ".rtfd", ".app", ".pages", ".service", ".pkg",
															".mpkg", ".bundle", ".component", ".kext", ".clr",
															".slidesaver", ".key", ".graffle", ".bnz", ".svxsite" };

	public static final String[] WIN_BUNDLE_EXTENSIONS = {};

	public static final String WINDOWS_SHORTCUT_EXT = ".lnk";

	private static final int MINIMUM_MAP_SIZE = 1024 * 1024;

	// The number of bytes to write to a byte channel.
	private static final long MAX_FILE_TRANSFER_BLOCK_SIZE = 1024 * 1024 * 10;

	public static boolean ensurePath(String path) {
		return ensurePath(new File(path));
	}

	/**
	 * Ensures that this path exists. If the path doesn't exist, it will create just the parent within the last file.
	 * 
	 * @param file
	 * @return true if the parent already existed or was created.
	 */
	public static boolean ensurePath(File file) {
		File par = file.getParentFile();
		if (par != null && !par.exists())
			return mkdirs(par);
		return true;
	}

	/**
	 * 
	 * @param file
	 * @param dir
	 * @throws IOException if the file is null or if the file exists but is the wrong type
	 */
	public static void ensureExists(File file, boolean dir) throws IOException {
		if (file == null)
			throw new IOException("FileUtility.ensureExists(): File reference was null; can't complete operation");
		if (!file.exists()) {
			if (dir)
				mkdirs(file);
			else
				file.createNewFile();
		}
		// The type is checked after creation, so an existing path of the wrong kind throws, and so
		// does a failed create.
		if (dir && file.isFile() || !dir && file.isDirectory())
			throw new IOException("FileUtility.ensureExists(): File reference was not expected type; file="
				+ file.getAbsolutePath() + "; dir=" + dir);
	}

	public static boolean mkdirs(File file) {
		if (SystemProperties.isOs(Os.Macintosh))
			return mkdirsOnMac(file);
		return file.mkdirs();
	}

	// Special handling for mac: volume roots are never created.
	public static boolean mkdirsOnMac(File file) {
		// If the file exists, it already been properly created.
		if (file.exists())
			return false;
		// Get a canonical form to evaluate.
		try {
			// The canonical form resolves links and relative parts, so the volume test sees the
			// real path.
			file = file.getCanonicalFile();
		} catch (IOException ioe) {
			return false;
		}
		// If the path being created is a volume, we must explicitly fail.
		if (isSafePathAVolume(fixSeparators(file.getAbsolutePath()))) {
			return false;
		}
		// If the single mkdir fails, the parents are created first by recursion and mkdir is tried
		// once more. Because an existing path returns false, the recursion stops failing as soon
		// as it reaches a parent that already exists.
		if (file.mkdir())
			return true;
		File par = file.getParentFile();
		// The recursion returns false both for an existing parent and for a volume root, so a
		// missing directory whose parent exists is created by the first mkdir above, never by this
		// branch.
		if (par != null && mkdirsOnMac(par))
			return file.mkdir();
		return false;
	}

	public static boolean mkdir(File file) {
		if (SystemProperties.isOs(Os.Macintosh))
			return mkdirOnMac(file);
		return file.mkdir();
	}

	// Special handling for mac: volume roots are never created.
	public static boolean mkdirOnMac(File file) {
		// If the file exists, it already been properly created.
		if (file.exists())
			return false;
		// Get a canonical form to evaluate.
		try {
			file = file.getCanonicalFile();
		} catch (IOException ioe) {
			return false;
		}
		// If the path being created is a volume, we must explicitly fail.
		if (isSafePathAVolume(fixSeparators(file.getAbsolutePath()))) {
			return false;
		}
		return file.mkdir();
	}

	/**
	 * Determines whether or not a file is a directory based on a canonical form. The result is true if and only if the
	 * argument denotes a directory; false otherwise.
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isDirectory(File file) {
		if (file == null)
			return false;
		try {
			File trueFile = file.getCanonicalFile();
			if (!trueFile.exists())
				return false;
			// A canonical file with no parent is a root, which counts as a directory.
			if (trueFile.getParentFile() == null)
				return true;
			return file.isDirectory();
		} catch (IOException ioe) {
			return false;
		}
	}

	public static boolean isDirectoryEmpty(File path) {
		return isDirectory(path) && path.list().length == 0;
	}

	/**
	 * Strips out the directory name from the full path; i.e.
	 * 
	 * /tmp/xyz/abc would return abc
	 * 
	 * If the path has no separators, the path is returned as is
	 * 
	 * @param fullPath
	 * @return
	 */
	public static String getDirectoryName(String fullPath) {
		// A one-character path is returned as is, so "/" stays "/". A trailing separator is
		// dropped first, so "/tmp/xyz/abc/" gives "abc".
		if (fullPath.length() == 1) {
			// one slash only, special case for mac and lin
			return fullPath;
		}
		if (fullPath.endsWith(SEP)) {
			fullPath = fullPath.substring(0, fullPath.length() - 1);
		}
		int pos = fullPath.lastIndexOf(SEP_CHAR);
		// we didn't find a separator
		if (pos == -1)
			return fullPath;
		fullPath = fullPath.substring(pos + 1, fullPath.length());
		return fullPath;
	}

	/**
	 * OS's that have case insensitive file systems, still have a case preserver mode
	 * 
	 * This method returns true if the path provided matches the actual disk name, including case
	 * 
	 * @param file
	 * @return true if the parent exists, and the file exists with the exact case provided
	 */
	public static boolean existsWithExactName(File file) {
		if (!file.exists())
			return false;
		try {
			String givenPath = fixSeparators(file.getAbsolutePath());
			String realPath = fixSeparators(file.getCanonicalPath());
			return givenPath.equals(realPath);
		} catch (IOException ex) {
			log.warn(ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Indicates whether the current file is locked by another process.
	 * 
	 * @param file
	 *            A File object indicating filename to check.
	 * @return A boolean value which is true if the file is being used by another process; false otherwise. If the
	 *         system is unable to determine the lock status correctly, the method returns false.
	 */
	public static boolean isLocked(File file) {
		boolean locked = false;
		if (file.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "rw");
				FileChannel fc = raf.getChannel();
				// tryLock returns null when another process holds a lock on the file. A lock
				// already held in this JVM throws instead, which is caught below and reported as
				// not locked.
				FileLock lock = fc.tryLock();
				locked = (lock == null);
				if (lock != null)
					lock.release();
			} catch (FileNotFoundException exc) {
				// Opening in "rw" mode fails for a file that exists but cannot be opened for
				// writing; that case is reported as locked.
				if (file.exists()) {
					// the file exists but could not be opened, so treat it as locked
					locked = true;
				} else {
					log.warn("FileNotFoundException testing if a file is locked! file=" + file);
				}
			} catch (Throwable e) {
				// Any other failure is logged and reported as not locked.
				log.warn("Exception testing if a file is locked! file=" + file + ", " + e);
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (Throwable exc) {
						// ignore
					}
				}
			}
		}
		return locked;
	}

	/**
	 * This is a path normalized to always use '/', with an upper case drive letter on windows. Used for search and
	 * comparison
	 * 
	 * @param file
	 * @return
	 */
	public static String getSafePath(File file) {
		return getSafePath(file, SystemProperties.getOs());
	}

	/**
	 * This path will force on a specific OS, with the windows drive letter upper cased
	 * 
	 * @param file
	 * @param targetOs
	 * @return
	 */
	public static String getSafePath(File file, Os targetOs) {
		String fixed = fixSeparators(file.getAbsolutePath());

		/*
		 * On windows, we want to upper case the drive letter. This way file listings use consistant casing and it will
		 * look more uniform.
		 */
		if (Os.Windows.equals(targetOs) && (fixed.charAt(0) >= LOWER_A_CHAR)) {
			// Only a lower-case first character is upper-cased, so "c:/Users" becomes "C:/Users"
			// and "C:/Users" is unchanged.
			fixed = fixed.substring(0, 1).toUpperCase() + fixed.substring(1);
		}
		return fixed;
	}

	/**
	 * This is a file.compareTo for paths, to make sure that differences in slashes do not result in inconsistent
	 * comparisons between sides. Paths are normalized instead of compared as File objects.
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static int compareSafePaths(String p1, String p2) {
		String nP1 = fixSeparators(p1);
		String nP2 = fixSeparators(p2);
		// This is a case-sensitive, character-by-character compare of the fixed strings.
		return nP1.compareTo(nP2);
	}

	/**
	 * Converts to separators to look like Unix paths. If windows, this needs to be done. On other OS, backslash cannot
	 * be replaced with forward slash.
	 * 
	 * @param path
	 * @return
	 */
	public static String fixSeparators(String path) {
		if (path == null)
			return null;
		// Backslashes are turned into '/' only on Windows; elsewhere a backslash is a legal name
		// character and is kept.
		return SystemProperties.isOs(Os.Windows) ? path.replace('\\', '/') : path;
	}

	public static String replaceBackSlashes(String path) {
		if (path == null)
			return null;
		return path.replace('\\', '/');
	}

	public static String fixSeparatorsToOs(String path, Os os) {
		if (os.equals(Os.Windows))
			return path.replace('/', '\\');
		return path.replace('\\', '/');
	}

	/**
	 * Normalizes a path to a non-absolute form, removing the first colon and the slashes at the start. This is used where
	 * we are adding paths and filepaths to save string and we want to store the containing or parent directory path
	 * minus the drive letter / slashes and such.
	 * 
	 * @param path
	 * @return
	 */
	public static String nonAbsolute(String path) {
		path = fixSeparators(path);
		// Only the first colon is removed. For example, "C:/Users/x" becomes "C/Users/x",
		// "//srv/share" becomes "srv/share" and "/tmp/a" becomes "tmp/a".
		path = path.replaceFirst(COLON, EMPTY);
		if (path.indexOf(DRIVE) == 0)
			path = path.substring(2);
		if (path.indexOf(SEP_CHAR) == 0)
			path = path.substring(1);
		return path;
	}

	/**
	 * This is a String.beginsWith() test, except for paths. It uses '/' and makes sure that '/' is the last character on
	 * 'parentPath', so we don't get false positives with simple beginsWith(), like "/a/b" isParent("/a/bleah")
	 * 
	 * @param parentPath
	 * @param childPath
	 * @return
	 */
	public static boolean isParent(File parentPath, File childPath) {
		return isParent(parentPath.getAbsolutePath(), childPath.getAbsolutePath());
	}

	public static boolean isParent(String parentPath, String childPath) {
		String parent = fixSeparators(parentPath);
		if (!parent.endsWith("/"))
			parent += '/';
		String child = fixSeparators(childPath);
		// A trailing '/' is forced on the parent so "/a/b" is not a parent of "/a/bleah", and the
		// length test makes a path not its own parent.
		return child.length() > parent.length() && child.startsWith(parent);
	}

	/**
	 * This method will copy the given files into the directory 'toDir'
	 * 
	 * @param toDir
	 *            the directory in which to copy the files
	 * @param files
	 *            the files to copy
	 */
	public static void copyFiles(File toDir, File... files) throws IOException {
		mkdirs(toDir);
		if (!toDir.exists() || !toDir.isDirectory()) {
			log.warn("copyFiles: toDir must be a valid directory!");
			return;
		}
		for (File f : files) {
			try {
				copyFile(f, toDir);
			} catch (IOException ioe) {
				log.warn("File could not be copied: " + f.getAbsolutePath());
				throw ioe;
			}
		}
	}

	public static File copyFile(File orig, File copy) throws IOException {
		ensurePath(orig);
		FileChannel in = null, out = null;
		// If orig does not exist it is created empty here, so the copy then produces an empty file
		// instead of failing to open.
		orig.createNewFile();
		ensurePath(copy);
		File copyFile = copy;
		// When copy names an existing directory, the file keeps its own name inside it; otherwise
		// copy is the target path itself.
		if (copy.exists() && copy.isDirectory()) {
			copyFile = new File(copy.getAbsolutePath() + "/" + orig.getName());
		}
		try {
			in = new FileInputStream(orig).getChannel();
			out = new FileOutputStream(copyFile).getChannel();

			// Copy a bitwise copy of the file to the destination path in blocks.
			long pos = 0;
			long size = 0;
			do {
				// The number of bytes to write each transfer
				long chunk = MAX_FILE_TRANSFER_BLOCK_SIZE;
				// transferTo returns 0 once pos reaches the end of the source, which ends the
				// loop. For example, a 25 MB file moves as 10 MB, 10 MB, 5 MB, then 0.
				size = in.transferTo(pos, chunk, out);
				pos += size;
			} while (size > 0);
			return copyFile;
		} finally {
			IOUtil.close(in);
			IOUtil.close(out);
		}
	}

	public static boolean isEmptyDirectory(File directory) {
		if (directory.isDirectory()) {
			String[] files = directory.list();
			return (files == null) || (files.length == 0);
		}
		return false;
	}

	public static boolean deleteAll(File dir) {
		return deleteAll(dir, true);
	}

	public static boolean deleteAll(File dir, boolean removeDir) {
		return deleteAll(dir, removeDir, true);
	}

	/**
	 * @param dir
	 *            directory to delete
	 * @param removeDirs
	 *            if true, will remove directories within the dir specified
	 * @param removeTop
	 *            if true, will delete the dir specified
	 * @return true if deleting succeeded
	 */
	public static boolean deleteAll(File dir, boolean removeDirs, boolean removeTop) {
		if (isDirectory(dir)) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Deletion stops at the first child that cannot be removed and returns false,
					// leaving the rest in place. Children are always passed removeTop true, so
					// every file is tried.
					if (!deleteAll(files[i], removeDirs, true))
						return false;
				}
			}
		}
		if (removeTop)
			return isDirectory(dir) && !removeDirs ? true : dir.delete();
		// did not try to delete the top
		return true;
	}

	/**
	 * Deletes files that match a given regex
	 * 
	 * @param directory
	 * @param patternRegex
	 * @return the number of files that were deleted
	 */
	public static int deleteFiles(File directory, String patternRegex) {
		int numDeleted = 0;
		File[] files = directory.listFiles(new PatternFileFilter(patternRegex));

		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.delete())
					numDeleted++;
			}
		}

		return numDeleted;
	}

	/**
	 * Cached checksum, valid only while the file's last-modified time and length match.
	 */
	private static class CacheEntry {

		private final long lastMod;
		private final long length;
		private final MD5Value checksum;

		public CacheEntry(long timestamp, long length, MD5Value checksum) {
			this.lastMod = timestamp;
			this.length = length;
			this.checksum = checksum;
		}
	}

	private static final Map<String, CacheEntry> fileChecksumCache = new HashMap<String, CacheEntry>();

	public static MD5Value generateFileChecksum(File file) throws FileNotFoundException, IOException {
		return generateFileChecksum(file, false, false);
	}

	public static MD5Value generateFileChecksum(File file, boolean oneBuffer, boolean useCacheEntry)
		throws FileNotFoundException, IOException {
		// The whole lookup and hash run under the cache's lock, so concurrent checksum calls are
		// serialized, even those that skip the cache.
		synchronized (fileChecksumCache) {
			String filePath = file.getAbsolutePath();
			long lastMod = file.lastModified();
			long length = file.length();

			CacheEntry entry = null;
			if (useCacheEntry)
				entry = fileChecksumCache.get(filePath);

			// A cached checksum is reused only when the path's last-modified time and length both
			// still match. When the cache is off, a new entry is built but never stored, so the
			// map only grows through calls with useCacheEntry set.
			if (!useCacheEntry || (entry == null || (entry.lastMod != lastMod || entry.length != length))) {
				byte[] checksum = null;
				// A directory's checksum is the MD5 of its path string, not of its contents, so
				// renaming changes it and editing its children does not.
				if (isDirectory(file)) {
					MD5 md5 = new MD5();
					md5.update(file.getPath());
					checksum = md5.getValue();
				} else {
					FileChannel fc = null;
					try {
						fc = new RandomAccessFile(file, "r").getChannel();
						if (oneBuffer) {
							FileChannelReadBuffer buf = new FileChannelReadBuffer(fc);
							ReadBufferMD5 md5 = new ReadBufferMD5();
							md5.update(buf);
							checksum = md5.getValue();
						} else {
							ByteBufferMD5 bbMD5 = new ByteBufferMD5();
							ByteBuffer bb = null;
							long len = file.length();
							// Files under 1 MB are read into a heap buffer; larger files are
							// memory-mapped read-only.
							if (len < MINIMUM_MAP_SIZE) {
								/*
								 * Read small files into a heap buffer instead of mapping them.
								 */
								bb = ByteBuffer.allocate((int) len);
								while (bb.hasRemaining() && fc.read(bb) >= 0) {
								}
								bb.flip();
								bbMD5.update(bb);
							} else if (len > 268435455L) {
								// Large files are mapped in chunks
								long end = 268435455L;
								// Files longer than 268435455 bytes are mapped in windows of at
								// most that many bytes, and the last window is shortened to what
								// is left. For example, a 600000000-byte file is hashed as
								// 268435455 + 268435455 + 63129090 bytes.
								for (long beg = 0; beg < len;) {
									if (beg + end > len)
										end = len - beg;
									bb = fc.map(FileChannel.MapMode.READ_ONLY, beg, end);
									bbMD5.update(bb);
									beg += end;
									bb = null;
								}
							} else {
								bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, len);
								bbMD5.update(bb);
								bb = null;
							}
							checksum = bbMD5.getValue();
						}
					} finally {
						if (fc != null)
							fc.close();
					}
				}
				entry = new CacheEntry(lastMod, length, new MD5Value(checksum));
				if (useCacheEntry)
					fileChecksumCache.put(filePath, entry);
			}
			return entry.checksum;
		}
	}

	//-----------------------------------------------
	//-------------------- ZIPs ---------------------
	//-----------------------------------------------

	/**
	 * Zips the file and adds a ".zip" extension
	 * 
	 * @param sFile
	 * 
	 * @throws IOException
	 */
	public static File zip(File sFile) throws IOException {
		return zip(new File[] { sFile }, new File(sFile.getAbsolutePath() + ".zip"), null, null);
	}

	/**
	 * Zips the file and adds a ".zip" extension
	 * 
	 * @param sFile
	 * @param callback
	 *            notified as each file is zipped
	 * @throws IOException
	 */
	public static File zip(File sFile, IZipCallBack callback) throws IOException {
		return zip(sFile, new File(sFile.getAbsolutePath() + ".zip"), callback);
	}

	/**
	 * 
	 * @param sFile
	 * @param archiveName
	 *            The name of the archive to write out
	 * @param callback
	 *            notified as each file is zipped
	 * @return The Zipped file
	 * @throws IOException
	 */
	public static File zip(File sFile, File archiveName, IZipCallBack callback) throws IOException {
		return zip(new File[] { sFile }, archiveName, null, callback);
	}

	public static File zip(File sFile, File archiveName) throws IOException {
		return zip(new File[] { sFile }, archiveName, null, null);
	}

	public static File zip(File[] sFiles, File archiveName) throws IOException {
		return zip(sFiles, archiveName, null, null);
	}

	public static File zip(File[] sFiles, File archiveName, FileFilter filter, IZipCallBack callback) throws IOException {
		C42ZipOutputStream zos = new C42ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveName)), callback);
		zos.setMethod(ZipOutputStream.DEFLATED);
		try {
			for (File sFile : sFiles)
				zip(zos, sFile, null, filter, callback);
			zos.close();
			zos = null;
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return archiveName;
	}

	private static final String ZIP_DIR_TERMINATOR = "/";

	/**
	 * Adds file/directory to Zip output stream, recursively copying all of directory's contents
	 */
	private static void zip(ZipOutputStream zos, File sFile, final String parentName, final FileFilter filter, IZipCallBack callback)
		throws IOException {
		String adjustedParentName = (parentName != null ? parentName + ZIP_DIR_TERMINATOR : "");

		// The entry for sFile is written before the callback is told about it and before its
		// children are added.
		zipFile(zos, sFile, adjustedParentName);

		if (callback != null)
			callback.fileStarted(sFile);
		if (sFile.isDirectory()) {
			log.trace("DIRECTORY; file=" + sFile.getAbsolutePath());
			File[] children = sFile.listFiles(filter);
			for (File child : children) {
				// Children get their parent's entry path plus this directory's name, so "docs"
				// holds "docs/readme.txt".
				zip(zos, child, adjustedParentName + sFile.getName(), filter, callback);
			}
		} else {
			log.trace("GOOD FILE; file=" + sFile.getAbsolutePath());
		}
	}

	private static final int MAX_SINGLE_PASS_SIZE = 5 * 1024 * 1024;

	@SuppressWarnings({ "null" })
	private static void zipFile(ZipOutputStream zos, File file, String parentName) throws IOException {
		try {
			if (file.isDirectory()) {
				// Only add directories without children; the others get their entries through their files
				if (file.listFiles() == null || file.listFiles().length == 0) {
					ZipEntry ze = new ZipEntry(parentName + file.getName() + ZIP_DIR_TERMINATOR);
					ze.setMethod(ZipOutputStream.DEFLATED);
					zos.putNextEntry(ze);
				}
			} else {
				CRC32 crc32 = new CRC32();
				byte[] byteArray;
				if (parentName != null && (parentName.isEmpty() || parentName.endsWith(ZIP_DIR_TERMINATOR))) {
					// NOTHING!
				} else {
					// No "/" at the end - add a "/"
					parentName += ZIP_DIR_TERMINATOR;
				}
				ZipEntry ze = new ZipEntry(parentName + file.getName());
				ze.setMethod(ZipOutputStream.DEFLATED);
				// The size and CRC are set before putNextEntry, so the whole file must be read for
				// the CRC before any of it is written into the entry.
				ze.setSize(file.length());

				// Files under 5MB are read into memory at once; larger files are read twice,
				// once for the checksum and once to zip them
				if (file.length() < MAX_SINGLE_PASS_SIZE) {
					byteArray = readBytes(file.getAbsolutePath());
					int byteArraySize = byteArray.length;
					crc32.update(byteArray, 0, byteArraySize);
					ze.setCrc(crc32.getValue());
					zos.putNextEntry(ze);
					zos.write(byteArray, 0, byteArraySize);
				} else {
					int readBytesCount = 0;
					// Calculate file's checksum
					BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
					byteArray = new byte[2048];
					try {
						readBytesCount = fis.read(byteArray);
						while (readBytesCount >= 0) {
							crc32.update(byteArray, 0, readBytesCount);
							readBytesCount = fis.read(byteArray);
						}
						ze.setCrc(crc32.getValue());
						zos.putNextEntry(ze);
						// Zip file
						fis.close();
						fis = new BufferedInputStream(new FileInputStream(file));
						readBytesCount = fis.read(byteArray);
						while (readBytesCount >= 0) {
							zos.write(byteArray, 0, readBytesCount);
							readBytesCount = fis.read(byteArray);
						}
					} finally {
						if (fis != null)
							fis.close();
					}
				}

			}
		} catch (Throwable t) {
			// On failure, the error is passed on to the caller
			throw new IOException("Unable to zip file. file=" + file.getAbsolutePath(), t);
		} finally {
			// The entry is closed in every case.
			if (zos != null)
				zos.closeEntry();
		}

	}

	/**
	 * This method will throw an exception if the unzip is not successful. This method assumes the folder in which the
	 * unzipped files will be placed already exists. This method is intended as a convenience method to do a simpl,
	 * single depth unzip.
	 * 
	 * @param inputFile
	 * @param outputFolder
	 */
	public static void unzip(File inputFile, File outputFolder) throws IOException {
		// These assertions run only when assertions are enabled in the JVM.
		assert (inputFile.canRead() && inputFile.isFile());
		assert (outputFolder.canWrite() && isDirectory(outputFolder) && outputFolder.exists());

		final int BUFFER = 2048;
		BufferedOutputStream dest = null;
		FileInputStream fis = new FileInputStream(inputFile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Directory entries are skipped; the directories a file needs are created from its own
				// path by ensurePath.
				if (entry.isDirectory()) {
					// directories entries don't have size, so we have to deal with them carefully
				} else {
					int count;
					byte data[] = new byte[BUFFER];
					// write the files to the disk
					String outputFilename = FileUtility.getSafePath(outputFolder) + "/" + entry.getName();
					File outputFile = new File(outputFilename);
					// entries must stay inside the output folder
					if (!isParent(outputFolder.getCanonicalFile(), outputFile.getCanonicalFile()))
						throw new IOException("Unable to extract files, entry outside of output folder. entry=" + entry.getName());
					final boolean mkdirs = FileUtility.ensurePath(outputFile);
					if (!mkdirs)
						throw new RuntimeException("Unable to extract files, failed to mkdirs. file=" + outputFile);
					FileOutputStream fos = new FileOutputStream(outputFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				}
			}
		} finally {
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e) {
					// ignore
				}
			}
			zis.close();
		}
	}

	//-----------------------------------------------
	//--------------------- GZIP ---------------------
	//-----------------------------------------------

	/**
	 * Compresses source to form gzip archive in target.
	 * 
	 * @param source
	 *        the archive to be compressed
	 * @param target
	 *        the UNIX-compressed version of source
	 * @throws CompressionIOException
	 */
	public static void gzip(File source, File target) throws CompressionIOException {
		gzip(source, target, null);
	}

	/**
	 * Compresses source to form gzip archive in target.
	 * 
	 * @param source
	 *            the archive to be compressed
	 * @param target
	 *            the UNIX-compressed version of source
	 * @param control
	 *            a mechanism to abort the operation
	 * @throws CompressionIOException
	 */
	public static void gzip(File source, File target, Control control) throws CompressionIOException {
		try {
			InputStream in = new FileInputStream(source);
			try {
				GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(target), 16 * 1024);
				try {
					transfer(in, out, control);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new CompressionIOException("IOException in gzip", e);
		}
	}

	/**
	 * Restores a UNIX-compressed source to an uncompressed archive in target.
	 * 
	 * @param source
	 *            the UNIX-compressed archive to be uncompressed
	 * @param target
	 *            the UNIX-decompressed version of source
	 * @throws CompressionIOException
	 */
	public static void gunzip(File source, File target) throws CompressionIOException {
		gunzip(source, target, null);
	}

	/**
	 * Restores a UNIX-compressed source to an uncompressed archive in target.
	 * 
	 * @param source
	 *            the UNIX-compressed archive to be uncompressed
	 * @param target
	 *            the UNIX-decompressed version of source
	 * @param control
	 *            a mechanism to abort the operation
	 * @throws CompressionIOException
	 */
	public static void gunzip(File source, File target, Control control) throws CompressionIOException {
		try {
			InputStream fin = new FileInputStream(source);
			try {
				InputStream in = new GZIPInputStream(fin, 16 * 1024);
				try {
					OutputStream out = new FileOutputStream(target);
					try {
						transfer(in, out, control);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			} finally {
				fin.close();
			}
		} catch (IOException e) {
			throw new CompressionIOException("IOException in gunzip", e);
		}
	}

	/**
	 * Transfers data from an InputStream to an OutputStream until the stream is exhausted, checking with a control
	 * between every 512K for abort signals.
	 * 
	 * @param in
	 * @param out
	 * @param control
	 * @throws IOException
	 */
	private static void transfer(InputStream in, OutputStream out, Control control) throws IOException {
		final byte[] buf = new byte[8192];
		int len;
		int total = 0;
		int checkSize = 512 * 1024;
		int controlCheck = checkSize;
		// Copying stops when a read returns 0 or -1.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			if (control != null) {
				total += len;
				// The control is checked only once total passes the next threshold, and the
				// threshold then moves 512K past the current total. With 8192-byte reads, total
				// hits 524288 after 64 reads, which is not greater, so the first check is on read
				// 65 at 532480 and the next threshold is 1056768.
				if (total > controlCheck) { // 512KB each time thru the packet
					controlCheck = total + checkSize;
					control.check();
				}
			}
		}
	}

	public static String inject(String path, String str) {
		int lastIndexOf = path.lastIndexOf('.');
		if (lastIndexOf > -1)
			return path.substring(0, lastIndexOf) + str + path.substring(lastIndexOf);
		return path + str;
	}

	// Prefixes the file name with str, keeping the parent path
	public static String prepend(File path, String str) {
		final String parent = path.getParent();
		return (parent != null ? parent + "/" : "") + str + path.getName();
	}

	public static void writeBytesParanoid(String toFile, byte[] bytes) throws FileNotFoundException, IOException {
		if (!LangUtils.hasValue(toFile))
			return;
		if (!LangUtils.hasValue(toFile))
			return;

		int attempts = 3;
		int delayBetweenAttempts = 1000;

		try {

			boolean success = false;
			int fileLen = 0;
			for (int i = 0; i < attempts; i++) {
				// Each attempt rewrites the whole file durably, then reads it back and compares it
				// byte for byte with the source.
				fileLen = writeBytesDurable(toFile, ByteBuffer.wrap(bytes));

				if (fileLen == bytes.length) {
					// validate against the bytes we thought we had
					final byte[] readBytes = readBytes(toFile);
					if (ByteArray.equals(bytes, readBytes)) {
						success = true;
						break;
					} else {
						log.warn("Unable to write bytes, verify mismatch. file=" + toFile);
					}
				} else {
					log.warn("Unable to write bytes, not all bytes written. file=" + toFile);
				}

				// A failed attempt waits one second before the next, including after the third and
				// last.
				Thread.sleep(1000);

			}

			if (!success)
				throw new IOException("Unable to write bytes, failed after " + attempts + " attempts. file=" + toFile);

		} catch (InterruptedException e) {
			// An interrupt during the wait becomes an IOException.
			throw new IOException("Unable to write bytes, interrupted during retry. file=" + toFile);
		}

	}

	/**
	 * Attempts to write all bytes and then returns the number of bytes writen.
	 * 
	 * @param toFile
	 * @param bytes
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static int writeBytes(String toFile, byte[] bytes) throws FileNotFoundException, IOException {
		return writeBytes(toFile, ByteBuffer.wrap(bytes), false);
	}

	/**
	 * Attempts to write all bytes and then returns the number of bytes writen.
	 * 
	 * @param file
	 * @param data
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static int writeBytes(String file, ByteBuffer data) throws FileNotFoundException, IOException {
		return writeBytes(file, data, false);
	}

	/**
	 * Attempts to write all bytes and then returns the number of bytes writen. will use fc.force(true) to write to disk.
	 * 
	 * @param file
	 *            - the file in which to write the data.
	 * @param bytes
	 *            - the data to write.
	 * @return the number of bytes actually written to file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static int writeBytesDurable(String file, byte[] bytes) throws FileNotFoundException, IOException {
		return writeBytes(file, ByteBuffer.wrap(bytes), true);
	}

	/**
	 * Attempts to write all bytes and then returns the number of bytes writen. Will use fc.force(true) to write to disk.
	 * 
	 * @param file
	 *            - the file in which to write the data.
	 * @param data
	 *            - the data to write.
	 * @return the number of bytes actually written to file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static int writeBytesDurable(String file, ByteBuffer data) throws FileNotFoundException, IOException {
		return writeBytes(file, data, true);
	}

	/**
	 * Attempts to write all bytes and then returns the number of bytes writen.
	 * 
	 * @param file
	 * @param data
	 * @param writeToDisk
	 *            if true, uses fc.force(true) to write to disk
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static int writeBytes(String file, ByteBuffer data, boolean writeToDisk) throws FileNotFoundException, IOException {
		ensurePath(file);
		// FileOutputStream truncates an existing file, so the file ends up holding only this data.
		FileChannel fc = new FileOutputStream(file).getChannel();
		int result = 0;
		try {
			int numBytes = 0;
			do {
				numBytes = fc.write(data);
				result += numBytes;
			} while (data.hasRemaining() && numBytes > 0);
		} finally {
			// force runs in finally, so data already written is flushed to the device even when a
			// write throws.
			if (writeToDisk)
				fc.force(true);
			IOUtil.close(fc);
		}
		return result;
	}

	public static byte[] readBytes(String file) throws FileNotFoundException, IOException {
		FileChannel chan = new FileInputStream(file).getChannel();
		try {
			// The file length is cast to int and read with one read call into a buffer of that
			// size.
			int len = (int) chan.size();
			ByteBuffer buf = ByteBuffer.allocate(len);
			chan.read(buf);
			return buf.array();
		} finally {
			IOUtil.close(chan);
		}
	}

	public static String readTextFile(String file) throws FileNotFoundException, IOException {
		File f = new File(file);
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			String line = reader.readLine();
			while (line != null) {
				// Every line, including the last, ends with "\n", so "\r\n" endings come back as
				// "\n". FileReader decodes with the platform default charset.
				builder.append(line).append("\n");
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
		return builder.toString();
	}

	/**
	 * Test to see if a filename character is a valid filename character for the given os.
	 */
	public static boolean isValidFilenameCharacter(char c, Os os) {
		// N.B. in any single byte encoding, filenames cannot contain nulls and slashes 
		if (Os.Windows.equals(os))
			return c > 0x1f && c != '<' && c != '>' && c != '"' && c != '/' && c != '\\' && c != '|' && c != ':'
				&& c != '*' && c != '?';
		// Control characters below 0x20 are rejected on every OS, as is '/'.
		return c > 0x1f && c != '/';
	}

	//----------------------------------------------------------------------------------------------------------------
	//---------- DEBUG STUFF ---------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------------------

	public static void log(File file) {
		try {
			log.info("" + file);
			log.info("+ length=" + file.length());
			log.info("+ isAbsolute=" + file.isAbsolute());
			log.info("+ isDirectory=" + isDirectory(file));
			log.info("+ isFile=" + file.isFile());
			log.info("+ isHidden=" + file.isHidden());
			log.info("+ getParent=" + file.getParent());
			log.info("+ getName=" + file.getName());
			log.info("+ getPath=" + file.getPath());
			log.info("+ getAbsolutePath=" + file.getAbsolutePath());
			File absFile = file.getAbsoluteFile();
			log.info("+ absFile=" + absFile);
			log.info("+ absFile=" + absFile.getAbsoluteFile());
			log.info("+ getCanonicalPath=" + file.getCanonicalPath());
			log.info("+ getSafePath=" + getSafePath(file));
			log.info("+ nonAbsolute=" + nonAbsolute(file.getPath()));
			log.info("+ nonAbsolute safePath=" + nonAbsolute(getSafePath(file)));
			File[] files = file.listFiles();
			log.info("+ files=" + (files != null ? "" + Arrays.asList(files) : ""));
		} catch (IOException e) {
			log.warn("Exception logging file info " + e, e);
		}
	}

	/**
	 * Gets the volume that this swath of file belongs to. For paths starting with // the name after the // is returned.
	 * An example could be:
	 * 
	 * getVolumeName("/this/is/not/real") returns "/"
	 * getVolumeName("c:/Users/Username")) returns "c"
	 * getVolumeName("X:\Users\MyUser\Documents\My Downloads"); returns "X"
	 * getVolumeName("//mnt/nas/share"); returns "mnt"
	 * getVolumeName("/Volumes/BACKUPDRIVE"); returns "BACKUPDRIVE"
	 * 
	 * @param path
	 * @return The volume on which the path in question resides. If the path is empty, will return null; if the volume
	 *         cannot be determined, will return "/"
	 */
	public static String getVolumeName(String path) {
		path = fixSeparators(path);
		if (!LangUtils.hasValue(path))
			return null;
		// "//mnt/nas/share" yields "mnt" and "//mnt" yields "mnt"; a bare "//" falls through to
		// the warning and returns "/".
		if (path.startsWith(DRIVE)) {
			if (path.length() > 2) {
				int index = path.indexOf('/', 2);
				if (index > 2)
					return path.substring(2, index);
				return path.substring(2);
			}
		} else if (path.startsWith(SEP)) {
			String volName = getMacVolumeName(path);
			if (volName != null)
				return volName;
			else
				return SEP;
		} else if (path.length() >= 2 && path.charAt(1) == ':') {
			return path.substring(0, 1);
		}
		log.warn("Unable to determine volume name, maybe its not a fully qualified path. path=" + path);
		return SEP;
	}

	public static final String VOLUMES = "/Volumes/";

	/**
	 * Make sure you pass in a safePath, if you do then this is what you'll get back:
	 * 
	 * getMacVolumeName("/Volumes/VolumeName") returns "VolumeName" getMacVolumeName("/Volumes/VolumeName/") returns
	 * "VolumeName" getMacVolumeName("/Volumes/VolumeName/Another/Folder") returns "VolumeName"
	 * getMacVolumeName("/NotVolumesPath/folder/olderfolder/myfolder") returns null getMacVolumeName("/Volumes/") returns
	 * null getMacVolumeName("/Volumes") returns null
	 * 
	 * @param safePath
	 * @return the volume name if it exists in the path, null if not
	 */
	public static String getMacVolumeName(String safePath) {
		if (safePath.startsWith(VOLUMES)) {
			// see if there are any chars after Volumes/
			int endIndex = safePath.indexOf('/', VOLUMES.length());
			// A slash right after "/Volumes/" gives endIndex equal to the prefix length, so an
			// empty name is never returned.
			if (endIndex > VOLUMES.length()) {
				/*
				 * There are chars after the slash so the volume name must have been that. Return that value, which
				 * actually begins after VOLUMES.length() positions and ends right before that next slash, hence the
				 * endIndex
				 */
				return safePath.substring(VOLUMES.length(), endIndex);
			} else if (safePath.length() > VOLUMES.length()) {
				/*
				 * has characters after "volumes/" and no other chars, return those chars
				 */
				return safePath.substring(VOLUMES.length());
			}
		}
		return null;
	}

	/**
	 * Attempts to find the name of the volume associated with the root mount point ("/") (e.g.,
	 * "Macintosh HD").
	 * If the name cannot be determined, this method will return null instead..
	 */
	public static String getMacRootVolumeName() {
		String rootVolumeName = null;
		if (SystemProperties.isOs(Os.Macintosh)) {
			File vols = new File(FileUtility.VOLUMES);
			File[] volumes = vols.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isDirectory() && pathname.exists() && !pathname.isHidden();
				}
			});
			for (File f : volumes) {
				try {
					// The entry under /Volumes whose canonical path is "/" is the one that points
					// at the root volume.
					if (f.getCanonicalPath().equals("/")) {
						rootVolumeName = f.getName();
						break;
					}
				} catch (IOException ioe) {
					log.warn("" + ioe.getMessage(), ioe);
				}
			}
		}
		return rootVolumeName;
	}

	/**
	 * Tests the argument to determine whether or not it represents a volume root. Assumes that the argument is a
	 * non-null value.
	 * 
	 * Correct Windows: "C:/" => TRUE "c:/" => TRUE (Windows is not case sensitive in drive letter) "C:/a" => FALSE
	 * 
	 * Correct Mac: "/Volumes/VolumeName/" => TRUE "/" => TRUE "/Volumes/" => FALSE "/Volumes" => FALSE
	 * "/Volumes/VolumeName/OtherDir" => FALSE
	 * 
	 * @param safePath
	 *            The path (need absolute path) to test for being a volume root.
	 * @return boolean - True or False depending on whether or not the safePath argument is a volume root.
	 */
	public static boolean isSafePathAVolume(String safePath) {
		if (safePath.equals(SEP))
			return true;
		else if (safePath.length() <= 3 && safePath.length() > 1 && safePath.charAt(1) == COLON_CHAR)
			return true;
		else if (safePath.startsWith(VOLUMES) && safePath.length() > VOLUMES.length()) {
			int sepInd = safePath.indexOf('/', VOLUMES.length());
			// "/Volumes/Name" and "/Volumes/Name/" are volumes; a further slash before the end
			// means a folder inside one.
			return sepInd == -1 || sepInd == safePath.length() - 1;
		}
		return false;
	}

	/**
	 * Tests to see if the given path is a valid path on the given operating system. A Windows path must begin with
	 * driverLetter: and a Mac path must being with /
	 * 
	 * @param safePath
	 *            the string path to validate
	 * @param os
	 *            the operating system for which this path is being validated
	 */
	public static boolean isSafePathAValidPath(String safePath, Os os) {
		if (Os.Windows.equals(os)) {
			final boolean startsWithDriveLetter = safePath.length() > 1 && (safePath.charAt(1) == COLON_CHAR);
			return startsWithDriveLetter;
		} else {
			final boolean startsWithSlash = safePath.length() > 0 && safePath.charAt(0) == SEP_CHAR;
			return startsWithSlash;
		}
	}

	/**
	 * Tests to see if a given path represents a "bundle", on Mac or Windows. This method assumes the incoming path is
	 * in 'safe path' format, i.e. it uses forward slashes.
	 * 
	 * @param safePath
	 *            the incoming path to test
	 * @return true if the incoming path is a bundle depending on the operating system it was run on.
	 */
	public static boolean isBundle(String safePath) {
		if (SystemProperties.isOs(Os.Macintosh)) {
			// check for the bundle extension + slash at the end for the safe path format
			for (String bundleExt : MAC_BUNDLE_EXTENSIONS) {
				// Both sides are lower-cased, and the trailing '/' means only directory paths
				// ending in a separator can match.
				if (safePath.toLowerCase().endsWith((bundleExt + SEP_CHAR).toLowerCase()))
					return true;
			}
		} else if (SystemProperties.isOs(Os.Windows)) {
			for (String bundleExt : WIN_BUNDLE_EXTENSIONS) {
				// check for the bundle extension + slash at the end for the safe path format
				if (safePath.toLowerCase().endsWith(bundleExt + SEP_CHAR))
					return true;
			}
		}

		return false;
	}

	/**
	 * Tests a Windows path to see if the'yre looking at a root volume.
	 * 
	 * @param safePath The path to a folder to test
	 * @return TRUE if the path is a root volume, otherwise FALSE
	 */
	public static boolean isWindowsRoot(String safePath) {
		// Only a drive letter, colon and slash, as "C:/", counts; "C:" does not.
		return safePath.length() == 3 && (safePath.charAt(1) == COLON_CHAR) && (safePath.charAt(2) == SEP_CHAR);
	}

	/**
	 * Compute the number of bytes of storage used by the file or directory at {@code _file}
	 * 
	 * @param _file file or directory
	 * @return number of bytes used
	 */
	public static long calcDiskUsage(File _file) {
		long byteCount = 0L;

		if (_file != null && _file.exists()) {
			if (_file.isFile()) {
				// This sums file lengths, not allocated blocks.
				byteCount += _file.length();
			} else if (_file.isDirectory()) {
				String[] contents = _file.list();
				if (contents != null) {
					// recurse everything inside the directory
					for (String c : contents) {
						byteCount += calcDiskUsage(new File(_file, c));
					}
				}
			}
		}
		return byteCount;
	}

	public static void logFiles(File file) {
		LogStats stats = new LogStats();
		logFiles(file, stats);
		log.info(file + ": numDirs=" + stats.numDirs + ", numFiles=" + stats.numFiles + ", numBytes=" + stats.numBytes
			+ (stats.numOther > 0 ? ", numOther=" + stats.numOther : ""));
	}

	private static void logFiles(File file, LogStats stats) {
		if (file != null && file.exists()) {
			if (file.isFile()) {
				long len = file.length();
				stats.numFiles++;
				stats.numBytes += len;
				log.info(len + " " + new Date(file.lastModified()) + " " + file.getAbsolutePath());
			} else if (file.isDirectory()) {
				stats.numDirs++;
				File children[] = file.listFiles();
				if (children != null && children.length > 0) {
					// recurse everything inside the directory
					for (File c : children) {
						logFiles(c, stats);
					}
				}
			} else {
				stats.numOther++;
			}
		}
	}

	/**
	 * Running totals shared across the recursive walk in logFiles.
	 */
	private static final class LogStats {

		int numFiles;
		int numDirs;
		int numOther;
		long numBytes;
	}

	public static File getNextFile(File thisFile) {
		File newFile = null;
		if (thisFile != null) {
			String basename;
			String extension;
			File parent = thisFile.getParentFile();
			String parentPath = parent != null ? parent.getAbsolutePath() : "";

			String filename = thisFile.getName();
			int index = filename.lastIndexOf(".");
			// A dot at index 0 is not an extension, so ".profile" becomes ".profile_1".
			if (index > 0) {
				basename = filename.substring(0, index);
				extension = "." + filename.substring(index + 1);
			} else {
				basename = filename;
				extension = "";
			}
			Integer nextSequence = getNextSequence(thisFile);
			// The number is taken from getNextSequence, so this names the first free "_N" file at
			// the time of the call.
			newFile = new File(parentPath + File.separator + basename + "_" + nextSequence + extension);
		}
		return newFile;
	}

	public static Integer getNextSequence(File thisFile) {
		Integer nextSequence = null;
		if (thisFile != null) {
			File newFile = null;
			String basename;
			String extension;
			int counter = 0;
			File parent = thisFile.getParentFile();
			String parentPath = parent != null ? parent.getAbsolutePath() : "";

			String filename = thisFile.getName();
			int index = filename.lastIndexOf(".");
			if (index > 0) {
				basename = filename.substring(0, index);
				extension = "." + filename.substring(index + 1);
			} else {
				basename = filename;
				extension = "";
			}
			// increase the counter to create a nonexistent file name
			newFile = new File(parentPath + File.separator + basename + "_" + ++counter + extension);
			while (newFile.exists())
				newFile = new File(parentPath + File.separator + basename + "_" + ++counter + extension);
			nextSequence = counter;
		}
		return nextSequence;
	}

	/**
	 * Tests to see if two paths are the same
	 * 
	 * @param pathA
	 * @param pathB
	 * @return
	 */
	public static boolean equals(String pathA, String pathB) {
		File fileA = new File(pathA);
		File fileB = new File(pathB);
		// File equality follows the platform's rules, so on Windows it ignores case, unlike
		// compareSafePaths.
		return fileA.equals(fileB);
	}

	/**
	 * Compares two paths as File objects
	 * 
	 * @param pathA
	 * @param pathB
	 * @return
	 */
	public static int compareTo(String pathA, String pathB) {
		File fileA = new File(pathA);
		File fileB = new File(pathB);
		return fileA.compareTo(fileB);
	}

	/**
	 * Is the drive the same (needed for moves)?
	 * 
	 * @param file1
	 * @param file2
	 * @return
	 * @throws IOException
	 */
	public static boolean isSameVolume(File file1, File file2) throws IOException {
		boolean sameVolume = true;
		if (SystemProperties.isOs(Os.Windows)) {
			char srcDrive = file1.getCanonicalPath().charAt(0);
			char dstDrive = file2.getCanonicalPath().charAt(0);
			// Off Windows this always reports the same volume; on Windows it compares only the
			// first character of each canonical path, case-sensitively.
			if (srcDrive != dstDrive)
				sameVolume = false;
		}
		return sameVolume;
	}
}
