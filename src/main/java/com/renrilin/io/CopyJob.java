package com.renrilin.io;

import com.renrilin.queue.IJob;
import com.renrilin.utils.Formatter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A queued copy (or move) of one or more source trees into destination directories, run by
 * FileCopier. It carries its tasks, their options and errors, the progress counts and the tasks
 * that a stop must move back to their sources.
 */
public class CopyJob implements IJob {
	private static final long serialVersionUID = 1907283476534509245L;

	/** How a task copies and what it does when the destination already exists. */
	public enum Option {
		CONFLICT_ERROR, CONFLICT_IGNORE, CONFLICT_OVERWRITE, CONFLICT_RENAME_DST, MOVE, DELETE, VERIFY,
		SKIP_VERIFY_BYTE_SIZE, INCREMENTAL_COPY, SKIP_ON_FILE_SIZE, SKIP_ON_LAST_MODIFIED, SKIP_ON_MD5,
		SKIP_CAPACITY_CHECK
	}

	public enum Error {
		SYSTEM, FILE_NOT_FOUND, FILE_ALREADY_EXISTS, DESTINATION_NOT_FOUND, DESTINATION_NOT_DIRECTORY,
		DESTINATION_UNAVAILABLE, DRIVE_PATH_ALREADY_USED, NO_FREE_SPACE, VERIFY_FAILED
	}

	/** Copies the source file or tree into the destination directory. */
	public static class CopyTask implements Serializable {
		private static final long serialVersionUID = -3170652245618390118L;

		private final String source;
		private final String destination;
		private final Set<Option> options = EnumSet.noneOf(Option.class);
		private Error error;
		/** Destination files to delete at commit when DELETE is set; rebuilt on each run. */
		private final List<File> toBeDeleted = new ArrayList<File>();

		public CopyTask(String source, String destination, Option... options) {
			this.source = source;
			this.destination = destination;
			for (Option option : options) {
				this.options.add(option);
			}
		}

		public String getSource() {
			return source;
		}

		public String getDestination() {
			return destination;
		}

		public boolean isOption(Option option) {
			return options.contains(option);
		}

		public Error getError() {
			return error;
		}

		public void setError(Error error) {
			this.error = error;
		}

		public void addToBeDeleted(File file) {
			toBeDeleted.add(file);
		}

		public void addToBeDeleted(Collection<File> files) {
			toBeDeleted.addAll(files);
		}

		public List<File> getToBeDeleted() {
			return toBeDeleted;
		}

		@Override
		public String toString() {
			return "CopyTask[" + source + " -> " + destination + ", options=" + options
					+ (error != null ? ", error=" + error : "") + "]";
		}
	}

	private final long id;
	private final List<CopyTask> tasks = new ArrayList<CopyTask>();
	/** Tasks whose source was renamed straight into the temp dir; a stop renames them back. */
	private final List<CopyTask> moveRevertTasks = new ArrayList<CopyTask>();
	private Error error;

	private boolean running;
	private boolean paused;
	private boolean canceled;
	private boolean done;

	/** Sent beside the job in CopyJobResponseMessage, which restores it. */
	private transient long startedInMillis;
	private long durationInMillis;

	private int totalNumFiles;
	private long totalNumBytes;
	private int completedNumFiles;
	private long completedNumBytes;
	private int verifiedNumFiles;
	private int skippedNumFiles;

	public CopyJob(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public synchronized void add(CopyTask task) {
		tasks.add(task);
	}

	public List<CopyTask> getTasks() {
		return tasks;
	}

	public CopyTask getFirstTask() {
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	public synchronized void addMoveRevertTask(CopyTask task) {
		moveRevertTasks.add(task);
	}

	public synchronized void removeMoveRevertTask(CopyTask task) {
		moveRevertTasks.remove(task);
	}

	public synchronized List<CopyTask> getMoveRevertTasks() {
		return new ArrayList<CopyTask>(moveRevertTasks);
	}

	public synchronized void clearMoveRevertTasks() {
		moveRevertTasks.clear();
	}

	// ----- errors -----

	public void setError(Error error) {
		this.error = error;
	}

	/** The job's own error, else the first task error. */
	public Error getFirstError() {
		if (error != null) {
			return error;
		}
		for (CopyTask task : tasks) {
			if (task.getError() != null) {
				return task.getError();
			}
		}
		return null;
	}

	public boolean isError() {
		return getFirstError() != null;
	}

	// ----- state (IJob) -----

	public synchronized void start() {
		running = true;
		done = false;
		startedInMillis = System.currentTimeMillis();
	}

	/** Stops a run; done tells whether the job finished or will run again. */
	public synchronized void stop(boolean done) {
		if (running) {
			durationInMillis += System.currentTimeMillis() - startedInMillis;
		}
		running = false;
		this.done = done;
	}

	public synchronized void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isDone() {
		return done;
	}

	/** Clears the progress of an unfinished run, so the job can be counted and run again. */
	public synchronized void reset() {
		completedNumFiles = 0;
		completedNumBytes = 0;
		verifiedNumFiles = 0;
		skippedNumFiles = 0;
		for (CopyTask task : tasks) {
			task.getToBeDeleted().clear();
		}
	}

	// ----- progress -----

	public long getStartedInMillis() {
		return startedInMillis;
	}

	public void setStartedInMillis(long startedInMillis) {
		this.startedInMillis = startedInMillis;
	}

	/** Time spent running, the current run included. */
	public synchronized long getDurationInMillis() {
		return running ? durationInMillis + System.currentTimeMillis() - startedInMillis : durationInMillis;
	}

	public int getTotalNumFiles() {
		return totalNumFiles;
	}

	public void setTotalNumFiles(int totalNumFiles) {
		this.totalNumFiles = totalNumFiles;
	}

	public long getTotalNumBytes() {
		return totalNumBytes;
	}

	public void setTotalNumBytes(long totalNumBytes) {
		this.totalNumBytes = totalNumBytes;
	}

	public int getCompletedNumFiles() {
		return completedNumFiles;
	}

	public long getCompletedNumBytes() {
		return completedNumBytes;
	}

	public synchronized void incrementCompletedNumBytes(long numBytes) {
		completedNumBytes += numBytes;
	}

	public synchronized void incrementCompletedNumFiles(int numFiles, boolean verified, boolean skipped) {
		completedNumFiles += numFiles;
		if (verified) {
			verifiedNumFiles += numFiles;
		}
		if (skipped) {
			skippedNumFiles += numFiles;
		}
	}

	public double getRateInBytesPerSec() {
		long duration = getDurationInMillis();
		return duration > 0 ? completedNumBytes * 1000.0 / duration : 0.0;
	}

	public String getRateForLogging() {
		return Formatter.getFileSizeString((long) getRateInBytesPerSec()) + "/s";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", tasks=" + tasks + (running ? ", RUNNING" : "")
				+ (done ? ", DONE" : "") + (canceled ? ", CANCELED" : "") + (paused ? ", PAUSED" : "")
				+ (isError() ? ", error=" + getFirstError() : "") + ", files=" + completedNumFiles + "/"
				+ totalNumFiles + " (verified=" + verifiedNumFiles + ", skipped=" + skippedNumFiles + "), bytes="
				+ completedNumBytes + "/" + totalNumBytes + "]";
	}
}
