/*
 * A priority message that asks for a backup to be paused, naming the backup by a guid and a backup
 * set id and adding a resume time. Unlike the request classes here, it extends Message and does
 * not override fromObject. Its fields come from the constructor or the setters, and toString
 * formats the resume time rather than printing the raw number.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.utils.Time;

public class PauseBackupMessage extends Message implements IServiceMessage, IPriorityMessage {

	private static final long serialVersionUID = -3961572904785007025L;

	private long guid;
	private long backupSetId;
	/**
	 * Kept as a raw long; toString passes it through Time.getTimeString for display.
	 */
	private long resumeTime;

	public PauseBackupMessage() {
	}

	public PauseBackupMessage(long guid, long backupSetId, long resumeTime) {
		this.guid = guid;
		this.backupSetId = backupSetId;
		this.resumeTime = resumeTime;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	public long getBackupSetId() {
		return backupSetId;
	}

	public void setBackupSetId(long backupSetId) {
		this.backupSetId = backupSetId;
	}

	public long getResumeTime() {
		return resumeTime;
	}

	public void setResumeTime(long resumeTime) {
		this.resumeTime = resumeTime;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return super.toString() + "guid=" + guid + ", backupSetId=" + backupSetId + ", resume="
				+ Time.getTimeString(resumeTime);
	}
}
