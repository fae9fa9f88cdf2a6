package com.renrilin.os.win.io;

import com.jniwrapper.Bool;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeString;
import com.jniwrapper.win32.Handle;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens and closes Win32 file handles (CreateFileW, CloseHandle) for reads beyond java.io.
 */
public abstract class AbstractFileIo {

	private static final long GENERIC_READ = 0x80000000L;
	private static final int FILE_SHARE_ALL = 0x7; // read, write and delete
	private static final int OPEN_EXISTING = 3;
	private static final int FILE_FLAG_BACKUP_SEMANTICS = 0x02000000; // also opens folders
	private static final long INVALID_HANDLE_VALUE = -1;

	private final Library kernel32 = new Library("kernel32");

	/**
	 * Opens the file for reading; the caller closes the handle with closeHandle.
	 */
	protected Handle createFile(File file) throws FileNotFoundException {
		Handle handle = new Handle();
		kernel32.getFunction("CreateFileW").invoke(handle, new Parameter[] {
				new UnicodeString(file.getAbsolutePath()), new UInt32(GENERIC_READ), new UInt32(FILE_SHARE_ALL),
				new Pointer(null, true), new UInt32(OPEN_EXISTING), new UInt32(FILE_FLAG_BACKUP_SEMANTICS),
				new Pointer(null, true) });
		if (handle.getValue() == INVALID_HANDLE_VALUE) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		return handle;
	}

	protected void closeHandle(Handle handle) {
		kernel32.getFunction("CloseHandle").invoke(new Bool(), new Parameter[] { handle });
	}
}
