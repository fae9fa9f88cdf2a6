package com.renrilin.os.win.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.FileAttributes;
import com.renrilin.os.win.io.FileStreams;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Handles Windows file attribute flags. Named streams are reported as resource files, and Mac
 * metadata is passed on to MacMetadataHandler.
 */
public class WindowsMetadataHandler extends AMetadataHandler {

	private static final Logger log = LoggerFactory.getLogger(WindowsMetadataHandler.class.getName());
	private FileStreams fileStreams;

	public WindowsMetadataHandler() {
		if (SystemProperties.isOs(Os.Windows)) {
			try {
				// fileStreams stays null off Windows or if construction throws, so no named
				// streams are ever returned.
				fileStreams = new FileStreams();
			} catch (Exception e) {
				log.warn("Exception initializing FileStreams - e=" + e, e);
			}
		}
	}

	@Override
	public boolean isSupported(FileStat fileStat) {
		byte fileType = fileStat.getFileType();
		return (fileType == 0) || //
				(fileType == 1) || //
				(fileType == 2);
	}

	@Override
	public ResourceFile[] getResourceFiles(File file) {
		ResourceFile[] metadataFiles = null;
		NamedStreamFile[] namedStreams = getNamedStreams(file);
		if (namedStreams != null && namedStreams.length > 0) {
			// An empty array becomes null, so callers see null both when there are no streams and
			// when streams can't be read.
			metadataFiles = namedStreams;
		}
		return metadataFiles;
	}

	private NamedStreamFile[] getNamedStreams(File file) {
		NamedStreamFile[] namedStreams = null;
		// Only get named streams for files not directories.
		if (fileStreams != null && file.isFile()) {
			try {
				namedStreams = fileStreams.getNamedStreams(file);
			} catch (FileNotFoundException e) {
				// Failed because of file not found.
				log.warn("Problem getting named streams for file=" + file + ", e=" + e);
			}
		}
		return namedStreams;
	}

	public AMetadata getMetadata(File file) throws Exception {
		AMetadata meta = null;
		// A named stream yields null metadata; only the main file carries attribute flags.
		if (file instanceof NamedStreamFile) {
			// Skip as this is a file stream...
		} else {
			meta = new WindowsMetadataV1();
			long flags = FileAttributes.getFileAttributeFlags(file);
			((WindowsMetadataV1) meta).setFileAttributeFlags(flags);
		}
		return meta;
	}

	/**
	 * A read-only item is applied in two calls. The first marks it deferred and not applied, and
	 * returns before any flag is set. The next call clears the deferral and sets every flag,
	 * including read-only.
	 */
	public void applyMetadata(MetadataItem item) throws Exception {
		File file = item.getOutputFile();
		AMetadata metadata = item.getMetadata();
		if (metadata instanceof WindowsMetadataV1) {
			// Assume apply succeeds (unless attr set to read-only, set not-applied later).
			item.setApplied(true);

			WindowsMetadataV1 winMetadata = (WindowsMetadataV1) metadata;
			FileSystem.FileAttributes attrs = new FileSystem.FileAttributes(winMetadata.getFileAttributeFlags());
			if (!item.isDeferred()) {
				// If read-only flag set and not deferred, mark as not-applied and defer.
				if (attrs.isReadOnly()) {
					item.setApplied(false);
					item.setDeferred(true);

					// Note: Original flags will be (re)set on deferred again.
					return;
				}
			} else {
				// Un-defer now as apply is tried (even if still read-only).
				item.setDeferred(false);
			}

			// At the original location the stored flags are applied unchanged.
			if (!item.isOriginalLocation()) {
				// If not in original location, remove system (4) and/or hidden (2).
				if (attrs.isSystem()) {
					attrs.remove(4L);
				}
				if (attrs.isHidden()) {
					attrs.remove(2L);
				}
			}
			FileAttributes.setFileAttributes(file, attrs);
		} else if (metadata instanceof MacMetadataV1) {
			// This branch never calls setApplied, so the item's applied state is left as it was.
			MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
			MacMetadataHandler.addAttributesToAppleDouble(file, macMetadata);
		} else {
			log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
		}
	}
}
