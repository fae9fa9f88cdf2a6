/*
 * Reads and writes the Windows attribute flags of a file by its absolute path through kernel32,
 * turning each failed call into an IOException.
 */
package com.renrilin.os.win.io;

import com.jniwrapper.Bool;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeString;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.io.IOException;

/**
 * Reads and sets a file's Windows attribute flags (GetFileAttributesW, SetFileAttributesW).
 */
public class FileAttributes {

	/**
	 * GetFileAttributesW signals failure with all 32 bits set; UInt32 gives the value back
	 * unsigned, so the check compares against the positive long 0xFFFFFFFF, not -1.
	 */
	private static final long INVALID_FILE_ATTRIBUTES = 0xFFFFFFFFL;

	private static final Library kernel32 = new Library("kernel32");

	public static long getFileAttributeFlags(File file) throws IOException {
		UInt32 flags = new UInt32();
		kernel32.getFunction("GetFileAttributesW").invoke(flags,
				new Parameter[] { new UnicodeString(file.getAbsolutePath()) });
		if (flags.getValue() == INVALID_FILE_ATTRIBUTES) {
			throw new IOException("Cannot read the attributes of " + file);
		}
		return flags.getValue();
	}

	public static void setFileAttributes(File file, FileSystem.FileAttributes attributes) throws IOException {
		Bool ok = new Bool();
		kernel32.getFunction("SetFileAttributesW").invoke(ok,
				new Parameter[] { new UnicodeString(file.getAbsolutePath()), new UInt32(attributes.getFlags()) });
		// SetFileAttributesW returns false when it fails, for example on a missing file.
		if (!ok.getValue()) {
			throw new IOException("Cannot set the attributes of " + file);
		}
	}
}
