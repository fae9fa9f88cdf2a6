// Stands in for the JNIWrapper library's FileSystem: the Windows volume and file attribute calls. Free and total space are read through Java; the drive type is Windows only.
package com.jniwrapper.win32.io;

import com.jniwrapper.util.EnumItem;

import java.io.File;

public class FileSystem {

	public static class DriveType extends EnumItem {
		public static final DriveType REMOVABLE = new DriveType(2);
		public static final DriveType FIXED = new DriveType(3);
		public static final DriveType REMOTE = new DriveType(4);
		public static final DriveType RAMDISK = new DriveType(6);

		private DriveType(int value) {
			super(value);
		}
	}

	/** FILE_ATTRIBUTE_* flags: read-only 1, hidden 2, system 4. */
	public static class FileAttributes {
		private long flags;

		public FileAttributes(long flags) {
			this.flags = flags;
		}

		public boolean isReadOnly() {
			return (flags & 1) != 0;
		}

		public boolean isHidden() {
			return (flags & 2) != 0;
		}

		public boolean isSystem() {
			return (flags & 4) != 0;
		}

		public void remove(long flag) {
			flags &= ~flag;
		}

		public long getFlags() {
			return flags;
		}
	}

	public static long getDiskFreeSpace(File file) {
		return file.getUsableSpace();
	}

	public static long getDiskTotalSize(File file) {
		return file.getTotalSpace();
	}

	public static DriveType getDriveType(File root) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
