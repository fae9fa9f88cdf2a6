/*
 * Pairs a restored file with the metadata, file type and modification time to give it, plus two
 * flags the restoring code changes as it goes.
 */
package com.renrilin.os.metadata;

import java.io.File;

/**
 * Metadata waiting to be applied to a restored file. An item that can't be applied yet is
 * deferred and applied again later.
 */
public class MetadataItem {

	private final File outputFile;
	private final byte fileType;
	private final long lastModified;
	private final AMetadata metadata;
	/**
	 * Whether the file is being restored to where it came from; kept as given and not read
	 * anywhere inside this class.
	 */
	private final boolean originalLocation;
	/**
	 * Both flags start false and are the only fields that change after construction; they are
	 * plain fields with no locking.
	 */
	private boolean applied;
	private boolean deferred;

	public MetadataItem(File outputFile, byte fileType, long lastModified, AMetadata metadata, boolean originalLocation) {
		this.outputFile = outputFile;
		this.fileType = fileType;
		this.lastModified = lastModified;
		this.metadata = metadata;
		this.originalLocation = originalLocation;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public byte getFileType() {
		return fileType;
	}

	public long getLastModified() {
		return lastModified;
	}

	public AMetadata getMetadata() {
		return metadata;
	}

	public boolean isOriginalLocation() {
		return originalLocation;
	}

	public boolean isApplied() {
		return applied;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	@Override
	public String toString() {
		return "MetadataItem[outputFile=" + outputFile + ", fileType=" + fileType + ", lastModified=" + lastModified
				+ ", applied=" + applied + ", deferred=" + deferred + ", metadata=" + metadata + "]";
	}
}
