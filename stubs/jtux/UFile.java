// Stands in for the jtux library's jtux.UFile (POSIX file calls). Only the calls this project
// makes: lstat and statvfs, done for real through java.nio's "unix" file attributes and FileStore.
package jtux;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

public class UFile {

	public static class s_stat {
		public int st_mode;
		public int st_uid;
		public int st_gid;
		public long st_size;
		public long st_atime;
		public long st_mtime;
		public long st_ctime;
	}

	public static class s_statvfs {
		public long f_frsize;
		public long f_blocks;
		public long f_bfree;
		public long f_bavail;
	}

	/** Fills buf from the file itself, not from a link's target. Times are in seconds. */
	public static void lstat(String path, s_stat buf) throws IOException {
		Map<String, Object> a = Files.readAttributes(Paths.get(path),
			"unix:mode,uid,gid,size,lastAccessTime,lastModifiedTime,ctime", LinkOption.NOFOLLOW_LINKS);
		buf.st_mode = (Integer) a.get("mode");
		buf.st_uid = (Integer) a.get("uid");
		buf.st_gid = (Integer) a.get("gid");
		buf.st_size = (Long) a.get("size");
		buf.st_atime = ((FileTime) a.get("lastAccessTime")).toMillis() / 1000;
		buf.st_mtime = ((FileTime) a.get("lastModifiedTime")).toMillis() / 1000;
		buf.st_ctime = ((FileTime) a.get("ctime")).toMillis() / 1000;
	}

	/** Block counts are in f_frsize units, as statvfs(2) gives them. */
	public static void statvfs(String path, s_statvfs buf) throws IOException {
		FileStore store = Files.getFileStore(Paths.get(path));
		long frsize = store.getBlockSize();
		buf.f_frsize = frsize;
		buf.f_blocks = store.getTotalSpace() / frsize;
		buf.f_bfree = store.getUnallocatedSpace() / frsize;
		buf.f_bavail = store.getUsableSpace() / frsize;
	}
}
