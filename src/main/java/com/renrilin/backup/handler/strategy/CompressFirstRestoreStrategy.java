/*
 * Restore strategy for data saved by the deprecated compress-first rule. Only the last step
 * differs: `replace` gunzips the temp file into the output path instead of renaming or copying it.
 * `close` still deletes the temp file if it remains.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.IOException;

public class CompressFirstRestoreStrategy extends RestoreStrategy {

	public CompressFirstRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob job) {
		super(control, handler, fileVersion, outputFile, job);
	}

	@Override
	protected void replace(File tmpFile, File outputFile) throws IOException {
		FileUtility.gunzip(tmpFile, outputFile, getControl());
	}
}
