/*
 * Restores a symlink from a temp file that holds its target path. On systems other than Windows,
 * existence is checked with `PosixFileCommands.symlinkExists`, and `replace` reads the whole temp
 * file as UTF-8 and creates a link at the output path pointing to that text. On Windows both steps
 * fall back to the plain file behaviour of `RestoreStrategy`.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;

public class SymlinkRestoreStrategy extends RestoreStrategy {

	public SymlinkRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob restoreJob) {
		super(control, handler, fileVersion, outputFile, restoreJob);
	}

	@Override
	protected boolean outputFileExists(File outputFile) {
		if (SystemProperties.isOs(Os.Windows)) {
			return super.outputFileExists(outputFile);
		} else {
			return PosixFileCommands.symlinkExists(outputFile);
		}
	}

	@Override
	protected void replace(File tmpFile, File outputFile) throws IOException {
		if (SystemProperties.isOs(Os.Windows)) {
			super.replace(tmpFile, outputFile);
		} else {
			// The temp file is read but not deleted here; `close` removes it afterwards.
			byte[] bytes = FileUtility.readBytes(tmpFile.getAbsolutePath());
			String actualFile = Utf8.newString(bytes);
			PosixFileCommands.symlink(actualFile, outputFile.getPath());
		}
	}
}
