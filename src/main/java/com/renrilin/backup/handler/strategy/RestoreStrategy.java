/*
 * Restores one file version in two stages. `init` makes a uniquely named temp file and opens a
 * handle on it. Callers write through `getFileChannel`, then `finishRestore` checks the checksum
 * and moves the temp file into place, and `close` releases the handle and deletes any leftover
 * temp file. Subclasses change only `outputFileExists` and `replace`.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RestoreStrategy {
	private static final Logger log = LoggerFactory.getLogger(RestoreStrategy.class.getName());
	
	private static final String RESTORE_TMP = ".cprestoretmp";

	private static final String ORIGINAL = "original";
	private static final String RESTORE = "restore.";
	private static final String FAILED = "restore.failed-checksum.";
	private final Control control;
	private final RestoreHandler handler;
	private final FileVersion fileVersion;
	private File outputFile;
	private File tmpFile;
	private FileHandle fileHandle;
	private final RestoreJob restoreJob;

	public RestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob job) {
		this.control = control;

		this.handler = handler;
		this.fileVersion = fileVersion;
		this.outputFile = outputFile;
		restoreJob = job;
	}

	protected final Control getControl() {
		return control;
	}

	/**
	 * Placing the temp file beside the output keeps the later rename on one file system where
	 * possible. When the output has no parent, the directory falls back to the `java.io.tmpdir`
	 * property.
	 */
	private File getTempFile(File outputFile) {
		File parent = outputFile.getParentFile();
		String dir;
		if (parent != null) {
			dir = parent.getAbsolutePath();
		} else {
			dir = SystemProperties.getOptional("java.io.tmpdir");
		}
		return new File(dir + "/" + RESTORE_TMP + UniqueId.generateId());
	}

	public void init() throws IOException {
		// Other entry types leave `tmpFile` and `fileHandle` null, so `finishRestore` does nothing
		// and `getFileChannel` must not be called for them.
		if (fileVersion.isFile() || fileVersion.isSymlink() || fileVersion.isResourceFile()) {
			tmpFile = getTempFile(outputFile);
			setFileHandle(tmpFile);
		}
	}

	public FileVersion getFileVersion() {
		return fileVersion;
	}

	private final void setFileHandle(File file) throws IOException {
		fileHandle = FileHandle.getFileHandle(file, true);
	}

	public File getOutputFile() {
		return outputFile;
	}

	public FileChannel getFileChannel() {
		return fileHandle.getFileChannel();
	}

	public synchronized void finishRestore(RestoreResult result, MetadataItem item) {
		// The handle is closed first so the temp file is complete before it is checked, renamed or
		// copied.
		FileHandle.close(fileHandle);
		if (tmpFile != null && tmpFile.exists()) {
			try {
				boolean valid = validate(tmpFile);
				// A failed checksum does not stop the restore: the data is still written, under a
				// name prefixed "restore.failed-checksum.", and the result is flagged.
				if (!valid) {
					result.setProblemChecksumFailed();
					outputFile = new File(FileUtility.prepend(outputFile, FAILED));
					log.debug("Checksum invalid!  Restoring to different file name - outputFile=" + outputFile);
				}

				boolean newFile = false;
				if (!outputFileExists(outputFile)) {
					try {
						replace(tmpFile, outputFile);
					} catch (IOException e) {
						// A resource file that cannot be written is skipped with no fallback;
						// other files fall through to the "restore." name below.
						if (fileVersion.isResourceFile()) {
							log.warn("Failed to restore resource file=" + outputFile + ", skipping. e=" + e);
						} else {
							log.warn("Exception restoring file=" + outputFile + ", e=" + e, e);
							newFile = true;
						}
					}
				} else {
					// An existing output is first moved aside to an "original<n>." name. It is
					// deleted only on overwrite jobs, and renamed back if the replace fails.
					File nextName = getNextName(outputFile);
					if (outputFile.renameTo(nextName)) {
						try {
							replace(tmpFile, outputFile);
							if (restoreJob.isOverwrite()) {
								nextName.delete();
							}
						} catch (IOException e) {
							log.warn("Failed to replace " + outputFile + " with " + tmpFile);
							nextName.renameTo(outputFile);
							newFile = true;
						}
					} else {
						log.warn("Failed to rename output file! - outputFile=" + outputFile);
						newFile = true;
					}
				}
				// Fallback: the data goes to a "restore."-prefixed name, and the result records
				// that path and that the original could not be replaced.
				if (newFile) {
					outputFile = getNewFile(outputFile);
					replace(tmpFile, outputFile);
					result.setActualOutputPath(outputFile.getAbsolutePath());
					result.setProblemUnableToReplaceOriginal();
				}
			} catch (Exception e) {
				log.warn("Exception restoring file=" + outputFile + ", e=" + e, e);
				result.setProblemUnknown();
			}
		}
	}

	public void close() {
		FileHandle.close(fileHandle);
		if (tmpFile != null && tmpFile.exists()) {
			try {
				tmpFile.delete();
			} catch (Exception e) {
				DebugException d = new DebugException("Exception deleting tmpFile=" + tmpFile + e, e);
				log.warn(d.getMessage(), d);
			}
		}

		tmpFile = null;
	}

	protected boolean validate(File tmpFile) throws IOException {
		boolean valid = true;
		// Checking happens only when the job asks for it and both checksums are known; a missing
		// checksum counts as valid.
		if (restoreJob.isValidate()) {
			if (log.isTraceEnabled()) log.trace("Validating outputFile=" + outputFile + ", tmpFile=" + tmpFile);

			MD5Value versionChecksum = fileVersion.getVersion().getSourceChecksum();
			MD5Value restoreChecksum = handler.getRestoreChecksum();
			if (restoreChecksum != null && versionChecksum != null) {
				if (!versionChecksum.equals(restoreChecksum)) {
					log.warn("Restore file FAILED checksum! - fileVersion=" + fileVersion);
					valid = false;
				}
			} 
		}

		return valid;
	}

	protected boolean outputFileExists(File outputFile) {
		return outputFile.exists();
	}

	protected void replace(File tmpFile, File outputFile) throws IOException {
		// Resource files are always copied, never renamed; other files are copied only when the
		// rename fails.
		if (!fileVersion.isResourceFile()) {
			// This may fail if the user is restoring to a different partition
			if (tmpFile.renameTo(outputFile)) {
				return;
			}
			log.trace("Failed to rename file.  Try copy/delete. " + outputFile);
		}
		FileUtility.copyFile(tmpFile, outputFile);
		tmpFile.delete();
	}

	private File getNextName(File file) {
		File rename = null;
		// Tries "original1." through "original999." and returns the first free name; if all exist,
		// it returns the last one even though it exists.
		for (int num = 1; num < 1000; ++num) {
			rename = fileVersion.getFile(FileUtility.prepend(file, ORIGINAL + num + "."));
			if (!rename.exists()) return rename;
		}
		return rename;
	}

	private File getNewFile(File file) {
		return fileVersion.getFile(FileUtility.prepend(file, RESTORE));
	}

	/**
	 * Reports whether debug logging is on, for subclasses.
	 */
	protected static boolean fine() {
		return log.isDebugEnabled();
	}
}
