/*
 * Holds the settings, progress and outcome of one restore run, keyed by a restore id and the
 * source and target ids of a backup. Callers add groups of paths, each tied to a timestamp, then
 * read them back as copies or as one list of top-level paths. Scheduling reads the completed flag
 * and a resume time that postpones the job. The restore id alone defines identity, order and hash.
 * Fields marked transient are caches or ciphers and are rebuilt on demand after deserialization.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.DataKey;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Job to encapsulate a single restore operation.
 */
public class RestoreJob implements Serializable, Comparable<RestoreJob> {

	static final long serialVersionUID = -8783659350017400004L;
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final long ERROR_DELAY = 60 * 60 * 1000L;

	private long restoreId;
	private int userId;
	private long sourceId;
	private long targetId;
	/**
	 * Guarded by its own monitor; the two transient caches below are built and read under the same
	 * lock.
	 */
	private LinkedList<RestoreGroup> groups = new LinkedList<RestoreGroup>();
	private String restorePath;
	private boolean overwrite = true;
	private boolean validate = true;
	private boolean allVersions;
	private FileId lastRestoreFileId;
	/**
	 * -1 is the default for both OS ids; deserialization resets osGid to -1 again before reading.
	 */
	private long osUid = -1l;
	private long osGid = -1l;
	private boolean useOsUids;
	private boolean includeDeleted;
	private long resumeTime;
	private boolean completed;
	private Long completedTimeInMillis;
	private boolean canceled;
	private boolean localRestore;
	@Deprecated
	private String dataPassword;
	/**
	 * Built once from the groups present at the first call and then reused, so it does not reflect
	 * groups added afterwards.
	 */
	private transient ArrayList<Path> allTopLevelPaths;
	/**
	 * Null means duplicates have not been checked yet; after the check it caches the result.
	 */
	private transient Boolean duplicateTopLevelNames;
	private int problemCount;
	private int failedChecksumCount;
	private long sessionTimestamp;
	private PushRestorePacket pushRestorePacket;
	private byte[] privateKey;
	private transient BackupCiphers ciphers;
	private int numFilesToRestore;
	private long numBytesToRestore;
	private int numFilesRestored;
	private long numBytesRestored;
	private long acceptingGuid;
	private long nodeGuid;
	private RestoreType restoreType;

	public RestoreJob(int userId, BackupId backupId) {
		this(userId, backupId.getSourceGuid(), backupId.getTargetGuid());
	}

	public RestoreJob(int userId, long sourceId, long targetId) {
		this(UniqueId.generateId(), userId, sourceId, targetId);
	}

	protected RestoreJob(long restoreId, int userId, long sourceId, long targetId) {
		this.userId = userId;
		this.restoreId = restoreId;
		this.sourceId = sourceId;
		this.targetId = targetId;
	}

	public int getUserId() {
		return this.userId;
	}

	public long getSourceId() {
		return this.sourceId;
	}

	public long getTargetId() {
		return this.targetId;
	}

	protected void setTargetId(long targetId) {
		this.targetId = targetId;
	}

	public BackupId getBackupId() {
		return new BackupId(this.sourceId, this.targetId);
	}

	/**
	 * Completed is checked before paused, so a job that is both reports "completed". The
	 * {1,number,#} pattern prints the ids without grouping separators. A null builder skips the
	 * message, but the result is still returned.
	 */
	public boolean isAvailable(StringBuilder b) {
		boolean available = true;
		String reason = null;
		if (isCompleted()) {
			reason = "completed";
			available = false;
		} else if (isPaused()) {
			reason = "paused";
			available = false;
		}
		if (!available && b != null) {
			b.append(MessageFormat.format("    SKIP ({0}) - job={1,number,#}, target={2,number,#}\n", reason, getRestoreId(), getTargetId()));
		}
		return available;
	}

	public boolean isCanceled() {
		return this.canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isLocalRestore() {
		return this.localRestore;
	}

	public void setLocalRestore(boolean localRestore) {
		this.localRestore = localRestore;
	}

	public void addRestoreGroup(PathSet pathSet, long timestamp) {
		synchronized (this.groups) {
			this.groups.add(new RestoreGroup(pathSet, timestamp));
		}
	}
	
	protected void addAllRestoreGroups(List<RestoreGroup> groupsToAdd) {
		synchronized ( this.groups ) {
			this.groups.addAll(groupsToAdd);
		}
	}
	

	/**
	 * Returns a snapshot taken under the lock, so callers can iterate it while other threads add
	 * groups.
	 */
	protected List<RestoreGroup> getRestoreGroups() {
		synchronized (this.groups) {
			return new ArrayList<RestoreGroup>(this.groups);
		}
	}

	/**
	 * Returns the cached list itself, not a copy. Callers that change it change what later calls
	 * see.
	 */
	public Collection<Path> getAllTopLevelPaths() {
		synchronized (this.groups) {
			if (this.allTopLevelPaths == null) {
				this.allTopLevelPaths = new ArrayList<Path>();
				for (RestoreGroup group : this.groups) {
					this.allTopLevelPaths.addAll(group.getPathSet().getTopLevelPaths());
				}
			}
			return this.allTopLevelPaths;
		}
	}

	/**
	 * Names are compared, not full paths. For example, /a/x and /b/x give the set {x} with size 1
	 * against two paths, so the result is true. The nested call to getAllTopLevelPaths takes the
	 * same monitor again, which Java locks allow.
	 */
	public boolean hasDuplicateTopLevelPaths() {
		synchronized (this.groups) {
			if (this.duplicateTopLevelNames == null) {
				Collection<Path> paths = getAllTopLevelPaths();
				Set<String> names = new HashSet<String>(paths.size());
				for (Path p : paths) {
					names.add(p.getName());
				}
				this.duplicateTopLevelNames = (names.size() != paths.size());
			}
			return this.duplicateTopLevelNames;
		}
	}

	public String getRestorePath() {
		return this.restorePath;
	}

	public void setRestorePath(String restorePath) {
		this.restorePath = restorePath;
	}

	/**
	 * A null restore path means files go back where they came from.
	 */
	public boolean isOriginalLocation() {
		return this.restorePath == null;
	}

	public boolean isOverwrite() {
		return this.overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean isValidate() {
		return this.validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public boolean isAllVersions() {
		return this.allVersions;
	}

	public void setAllVersions(boolean allVersions) {
		this.allVersions = allVersions;
	}

	public FileId getLastRestoreFileId() {
		return this.lastRestoreFileId;
	}

	public void setLastRestoreFileId(FileId lastRestoreFileId) {
		this.lastRestoreFileId = lastRestoreFileId;
	}

	public int getNumFilesToRestore() {
		return this.numFilesToRestore;
	}

	public void setNumFilesToRestore(int numFilesToRestore) {
		this.numFilesToRestore = numFilesToRestore;
	}
	
	public long getNumBytesToRestore() {
		return this.numBytesToRestore;
	}
	
	public int getNumFilesRestored() {
		return this.numFilesRestored;
	}

	public void setNumFilesRestored(int numFilesRestored) {
		this.numFilesRestored = numFilesRestored;
	}
	
	public long getNumBytesRestored() {
		return this.numBytesRestored;
	}

	public void setNumBytesRestored(long numBytesRestored) {
		this.numBytesRestored = numBytesRestored;
	}
	
	public void setNumBytesToRestore(long numBytesToRestore) {
		this.numBytesToRestore = numBytesToRestore;
	}

	public long getRestoreId() {
		return this.restoreId;
	}

	public long getOsUid() {
		return this.osUid;
	}

	public void setOsUid(long osUid) {
		this.osUid = osUid;
	}

	public long getOsGid() {
		return this.osGid;
	}

	public void setOsGid(long osGid) {
		this.osGid = osGid;
	}

	public boolean isUseOsUids() {
		return this.useOsUids;
	}

	public void setUseOsUids(boolean useOsUids) {
		this.useOsUids = useOsUids;
	}

	public boolean isIncludeDeleted() {
		return this.includeDeleted;
	}

	public void setIncludeDeleted(boolean includeDeleted) {
		this.includeDeleted = includeDeleted;
	}

	public long getResumeTime() {
		return this.resumeTime;
	}

	public void setResumeTime(long resumeTime) {
		this.resumeTime = resumeTime;
	}

	/**
	 * Pushes the resume time one hour past the current wall clock. isPaused is then true until
	 * that hour runs out.
	 */
	public void setErrorDelay() {
		this.setResumeTime(System.currentTimeMillis() + ERROR_DELAY);
	}

	public boolean isPaused() {
		return getRemainingResumeInMillis() > 0L;
	}
	
	/**
	 * Clamps at zero. For example, a resume time of 5,000 against a now of 8,000 gives -3,000, so
	 * 0 is returned and the job is not paused.
	 */
	public long getRemainingResumeInMillis() {
		long remaining = this.resumeTime - Time.getNowInMillis();
		return (remaining > 0L ? remaining : 0L);
	}

	public boolean isCompleted() {
		return this.completed;
	}

	public Long getCompletedTimeInMillis() {
		return this.completedTimeInMillis;
	}
	
	/**
	 * Problem counts and the completion time are only written when completed is true. Clearing the
	 * flag nulls the time but keeps the earlier counts.
	 */
	public void setCompleted(boolean completed, int problems, int failedChecksum) {
		this.completed = completed;
		if (completed) {
			this.completedTimeInMillis = Time.getNowInMillis();
			this.problemCount = problems;
			this.failedChecksumCount = failedChecksum;
		} else {
			this.completedTimeInMillis = null;
		}
	}

	public int getProblemCount() {
		return this.problemCount;
	}

	public int getFailedChecksumCount() {
		return this.failedChecksumCount;
	}

	@Deprecated
	public String getDataPassword() {
		return this.dataPassword;
	}

	@Deprecated
	public void setDataPassword(String dataPassword) {
		this.dataPassword = dataPassword;
	}

	public long getSessionTimestamp() {
		return this.sessionTimestamp;
	}

	public void setSessionTimestamp(long sessionTimestamp) {
		this.sessionTimestamp = sessionTimestamp;
	}

	public PushRestorePacket getPushRestorePacket() {
		return this.pushRestorePacket;
	}

	public void setPushRestorePacket(PushRestorePacket pushRestorePacket) {
		this.pushRestorePacket = pushRestorePacket;
	}

	public boolean hasDataKey() {
		return this.privateKey != null;
	}

	/**
	 * Keeps only the raw key bytes, so they can be serialized. The ciphers are derived from them
	 * later.
	 */
	public void setDataKey(DataKey dataKey) {
		this.privateKey = dataKey.array();
	}

	/**
	 * Builds the ciphers lazily from the stored key bytes. Because the field is transient, they
	 * are built again on first use after deserialization. Call hasDataKey first to know whether
	 * key bytes exist.
	 */
	public BackupCiphers getBackupCiphers() {
		if (this.ciphers == null) {
			this.ciphers = new BackupCiphers(new DataKey(this.privateKey));
		}
		return this.ciphers;
	}

	public RestoreType getRestoreType() {
		return this.restoreType;
	}

	public void setRestoreType(RestoreType type) {
		this.restoreType = type;
	}
	
	public long getAcceptingGuid() {
		return this.acceptingGuid;
	}
	
	public void setAcceptingGuid(long acceptingGuid) {
		this.acceptingGuid = acceptingGuid;
	}

	public long getNodeGuid() {
		return this.nodeGuid;
	}
	
	public void setNodeGuid(long nodeGuid) {
		this.nodeGuid = nodeGuid;
	}
	
	/**
	 * Uses explicit comparisons instead of subtraction, so large ids with opposite signs cannot
	 * overflow the result. Jobs sort in ascending restore id.
	 */
	public int compareTo(RestoreJob o) {
		long thisVal = this.restoreId;
		long anotherVal = o.restoreId;

		return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves. Two jobs that equals
		// treats as equal therefore share a hash.
		return (int) (this.restoreId ^ (this.restoreId >>> 32));
	}

	/**
	 * Copies options, progress and groups but not the restore id, user, source, target or key.
	 * setCompleted stamps the completion time with the time of the copy, not the source job's
	 * time. Groups are appended to any this job already has.
	 */
	protected void copy(RestoreJob job) {
		setRestorePath(job.getRestorePath());
		setOverwrite(job.isOverwrite());
		setValidate(job.isValidate());
		setAllVersions(job.isAllVersions());
		setLastRestoreFileId(job.getLastRestoreFileId());
		setIncludeDeleted(job.isIncludeDeleted());
		setOsUid(job.getOsUid());
		setOsGid(job.getOsGid());
		setUseOsUids(job.isUseOsUids());
		setCompleted(job.isCompleted(), job.getProblemCount(), job.getFailedChecksumCount());
		setResumeTime(job.getResumeTime());
		setCanceled(job.isCanceled());
		setLocalRestore(job.isLocalRestore());
		setNumFilesToRestore(job.getNumFilesToRestore());
		setNumBytesToRestore(job.getNumBytesToRestore());
		setNumFilesRestored(job.getNumFilesRestored());
		setNumBytesRestored(job.getNumBytesRestored());
		setSessionTimestamp(job.getSessionTimestamp());
		setPushRestorePacket(job.getPushRestorePacket());
		setAcceptingGuid(job.getAcceptingGuid());
		setRestoreType(job.getRestoreType());
		setNodeGuid(job.getNodeGuid());
		copyRestoreGroups(job);
	}

	/**
	 * Reads a snapshot of the other job's groups and appends it here.
	 */
	protected void copyRestoreGroups(RestoreJob job) {
		this.groups.addAll(job.getRestoreGroups());
	}

	@Override
	public boolean equals(Object obj) {
		// A job also equals a Long holding its restore id, which lets lookups match by id.
		if (obj instanceof RestoreJob) {
			RestoreJob other = (RestoreJob) obj;
			return this.restoreId == other.restoreId;
		} else if (obj instanceof Long) {
			return this.restoreId == ((Long) obj).longValue();
		}
		return false;
	}

	/**
	 * As a non-static inner class, each group holds a reference to the enclosing job. Serializing
	 * a group therefore also serializes that job.
	 */
	public class RestoreGroup implements Serializable {

		static final long serialVersionUID = 3026851673905437012L;

		private final PathSet pathSet;
		private final long timestamp;

		public RestoreGroup(PathSet pathSet, long timestamp) {
			this.pathSet = pathSet;
			this.timestamp = timestamp;
		}

		public PathSet getPathSet() {
			return this.pathSet;
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("RestoreGroup[");
			buffer.append("pathSet = ").append(this.pathSet);
			buffer.append(", timestamp = ").append(this.timestamp);
			buffer.append("]");
			return buffer.toString();
		}

	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// The number after @ is the folded restore id from hashCode, not an identity hash.
		b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		toString(b);
		b.append(", groups=").append(this.groups);
		b.append("]");
		return b.toString();
	}

	/**
	 * Field initializers do not run during deserialization. osGid is set to -1 first so that a
	 * stream without that field leaves it at -1 instead of 0; defaultReadObject overwrites it when
	 * the stream has it.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.osGid = -1l;
		in.defaultReadObject();
	}

	/** Override hook to add additional fields to toString(). */
	protected void toString(StringBuilder b) {
		b.append(this.restoreId);
		b.append(", " + sourceId + ":" + targetId);
		b.append(", userId=").append(this.userId);
		b.append(", acceptingGuid=").append(this.acceptingGuid);
		b.append(", restorePath=").append(this.restorePath);
		b.append(", problemCount=").append(this.problemCount);
		b.append(", failedChecksumCount=").append(this.failedChecksumCount);
		b.append(", overwrite=").append(this.overwrite);
		b.append(", validate=").append(this.validate);
		b.append(", allVersions=").append(this.allVersions);
		b.append(", lastRestoreFileId=").append(this.lastRestoreFileId);
		b.append(", osUid=").append(this.osUid);
		b.append(", osGid = ").append(this.osGid);
		b.append(", useOsUids = ").append(this.useOsUids);
		b.append(", includeDeleted=").append(this.includeDeleted);
		b.append(", resumeTime=").append(this.resumeTime);
		b.append(", completed=").append(this.completed);
		b.append(", canceled=").append(this.canceled);
		b.append(", localRestore=").append(this.localRestore);
		// Prints only whether a password value is present, not its text.
		b.append(", dataPassword=").append(LangUtils.hasValue(this.dataPassword));
		b.append(", numFilesToRestore=").append(this.numFilesToRestore);
		b.append(", numBytesToRestore=").append(this.numBytesToRestore);
		b.append(", numFilesRestored=").append(this.numFilesRestored);
		b.append(", numBytesRestored=").append(this.numBytesRestored);
		b.append(", sessionTimestamp=").append(this.sessionTimestamp);
		if (this.pushRestorePacket != null) {
			b.append(", pushRestorePacket=").append(this.pushRestorePacket);
		}
	}
}
