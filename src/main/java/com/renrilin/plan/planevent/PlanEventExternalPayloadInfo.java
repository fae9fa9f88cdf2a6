/*
 * Holds, unchanged after construction, the ids, file type, event path and source file of one plan
 * event, for building its payload.
 */
package com.renrilin.plan.planevent;

import com.renrilin.io.path.FileId;
import com.renrilin.transport.FileType;

import java.io.File;

/**
 * What a plan event says about the file it is for; the payload is built from it.
 */
public class PlanEventExternalPayloadInfo {

	private final String eventUid;
	private final FileId fileId;
	private final FileId parentFileId;
	private final String planUid;
	private final String userUid;
	private final long deviceGuid;
	private final FileType fileType;
	/**
	 * The path as the event gives it, kept apart from sourceFile, which may be null.
	 */
	private final String eventPath;
	private final File sourceFile;

	/**
	 * Arguments are positional. eventUid, planUid and userUid share a type, as do fileId and
	 * parentFileId, so swapped arguments compile without complaint; nothing is checked for null.
	 */
	public PlanEventExternalPayloadInfo(String eventUid, FileId fileId, FileId parentFileId, String planUid, String userUid,
			long deviceGuid, FileType fileType, String eventPath, File sourceFile) {
		this.eventUid = eventUid;
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.planUid = planUid;
		this.userUid = userUid;
		this.deviceGuid = deviceGuid;
		this.fileType = fileType;
		this.eventPath = eventPath;
		this.sourceFile = sourceFile;
	}

	public String getEventUid() {
		return eventUid;
	}

	public FileId getFileId() {
		return fileId;
	}

	public FileId getParentFileId() {
		return parentFileId;
	}

	public String getPlanUid() {
		return planUid;
	}

	public String getUserUid() {
		return userUid;
	}

	public long getDeviceGuid() {
		return deviceGuid;
	}

	public FileType getFileType() {
		return fileType;
	}

	public String getEventPath() {
		return eventPath;
	}

	/** null when the event has no file content. */
	public File getSourceFile() {
		return sourceFile;
	}
}
