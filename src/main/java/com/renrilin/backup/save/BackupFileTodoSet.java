package com.renrilin.backup.save;

import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides synchronized access to a {@link FileTodoSet} for backups and keeps the file todo statistics up to date.
 */
public class BackupFileTodoSet {

	public interface Handler {

		void rescan(Long backupSetId);
	}

	private static final Logger log = LoggerFactory.getLogger(BackupFileTodoSet.class.getName());
	private final Long backupSetId;
	private final long guid;
	private final String cachePath;
	private final BackupStatsManager statsMgr;
	private final Handler handler;

	/** file todos that have been handed out and are still in progress. */
	private final Set<FileId> inFlightTodos = new HashSet<>();
	private final FileTodoSet fileTodoSet;
	/**
	 * Starts with files done and tasks not done, so isDoneLoading stays false until
	 * getNextFileTodo finds nothing left to hand out.
	 */
	private boolean doneLoadingFiles = true, /** all files have been scanned */
			doneLoadingTasks; /** done handing out tasks for the current load */

	/**
	 * Creates a new object for synchronized access to a {@link FileTodoSet} and opens the underlying
	 * {@link FileTodoSet}.
	 */
	public BackupFileTodoSet(Long backupSetId, long guid, String cachePath, BackupStatsManager statsMgr, Handler handler) {
		this.backupSetId = backupSetId;
		this.guid = guid;
		this.cachePath = cachePath;
		this.statsMgr = statsMgr;
		this.handler = handler;
		// renames legacy file todo set files if present
		this.fileTodoSet = new FileTodoSet(getFileTodoSetPath());
		try {
			open();
			this.statsMgr.setFileTodoSetInfo(backupSetId, this.fileTodoSet);
		} catch (IOException e) {
			DebugException d = new DebugException(msg("Exception opening BackupFileTodoSet! " + e), e);
			log.warn(d.getMessage(), d);
			// not rethrown
		}
	}

	public Long getBackupSetId() {
		return this.backupSetId;
	}

	/**
	 * Renames legacy (~ft) file todo set files if they exist, and returns the current (cpft) file todo set path.
	 */
	private String getFileTodoSetPath() {
		final String ftsPath = ftsName("cpft");
		final String legacyPath = ftsName("~ft");
		if (new File(legacyPath).exists()) {
			FileTodoSet.renameFiles(legacyPath, ftsPath);
		}
		return ftsPath;
	}

	/** Returns a file todo set path with the given prefix */
	private String ftsName(String prefix) {
		// For example cachePath "/c", prefix "cpft", backupSetId 7 and guid 42 give "/c/cpft7_42".
		return cachePath + "/" + prefix + backupSetId + '_' + guid;
	}

	public synchronized void open() throws IOException {
		try {
			this.fileTodoSet.open();
		} catch (BplusTreeCleared e) {
			final DebugException d = new DebugException(msg("The file todo set was cleared...rescan!" + e), e);
			log.warn(d.getMessage(), d);
			if (this.handler != null) {
				this.handler.rescan(getBackupSetId());
			}
			// a second failure is thrown to the caller
			this.fileTodoSet.open();
		}
	}

	public synchronized void delete() {
		try {
			log.info(msg("Deleting backup file todo set."));
			close();
			clear();
			this.statsMgr.deleteFileTodoStats(getBackupSetId());
			this.fileTodoSet.delete();
		} catch (Exception e) {
			DebugException d = new DebugException(msg("Exception deleting. " + e), e);
			log.warn(d.getMessage(), d);
			// not rethrown
		}
	}

	public synchronized void clear() throws IOException {
		this.fileTodoSet.clear();
		this.inFlightTodos.clear();
		this.statsMgr.resetFileTodoStats(getBackupSetId());
	}

	public synchronized void close() {
		this.fileTodoSet.close();
	}

	public synchronized void copy(FileTodoSet anotherFileTodoSet) throws IOException {
		// Marks loading as in progress before the set is emptied. doneLoading at the end commits
		// and sets files done again, while tasks stay undone until getNextFileTodo finds nothing
		// left.
		startLoading();
		this.clear();
		this.fileTodoSet.copyFromAnother(anotherFileTodoSet);
		this.statsMgr.setFileTodoSetInfo(this.backupSetId, this.fileTodoSet);
		doneLoading();
	}

	public synchronized void addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
		final FileTodoIndex existing = this.fileTodoSet.addFileTodoIndex(fileTodoIndex);
		if (existing != null) {
			// an index can be re-added; replace the stats of the old one
			if (fileTodoIndex != existing) {
				this.statsMgr.removeFileTodoIndex(this.backupSetId, existing);
				this.statsMgr.addFileTodoIndex(this.backupSetId, fileTodoIndex);
			}
		} else {
			this.statsMgr.addFileTodoIndex(this.backupSetId, fileTodoIndex);
		}
		// wake up threads waiting for file todos
		notifyAll();
	}

	public synchronized void removeInProgressFileTodo(FileTodo fileTodo) throws IOException {
		// remove from the in-flight cache and from the file todo set
		final FileId fileId = fileTodo.getFileTodoIndex().getFileId();
		this.inFlightTodos.remove(fileId);
		// the index may not exist in the file todo set
		final boolean removed = this.fileTodoSet.removeFileTodoIndex(fileId);
		// only adjust the stats if something was actually removed
		if(removed) {
			this.statsMgr.removeInProgressFileTodo(this.backupSetId, fileTodo);
		}
	}

	public synchronized void commitFileTodos() {
		try {
			this.fileTodoSet.commit();
		} catch (IOException e) {
			final String msg = msg("Exception committing file todos! " + e);
			log.warn(msg, new DebugException(msg, e));
		}
	}

	public synchronized FileTodoIndex getNextFileTodo(FileTodoIndex previous) throws IOException {
		if (!this.doneLoadingTasks) {
			if (((this.fileTodoSet.getNumTodos() > 0))) {
				FileTodoIndex next = fileTodoSet.getNextFileTodo(previous);
				while (next != null) {
					final FileId fileId = next.getFileId();
					if (!this.inFlightTodos.contains(fileId)) {
						this.inFlightTodos.add(fileId);
						return next;
					}
					next = fileTodoSet.getNextFileTodo(next);
				}
			}
			if ((this.doneLoadingFiles && !this.doneLoadingTasks)) {
				// everything has been scanned and no todo is left to hand out
				this.doneLoadingTasks = true;
				return null;
			}
		}
		// wait a bounded time so the caller can check for termination conditions
		try {
			final Stopwatch st = new Stopwatch();
			wait(5 * 1000);
			if (log.isTraceEnabled()) {
				log.trace("removeNextFileTodo...waited(ms): " + st.stop());
			}
		} catch (InterruptedException e) {
			// Clears the interrupt flag, so the interrupt is not passed on to the caller.
			Thread.interrupted();
		}
		return null;
	}

	public synchronized void wakeup() {
		notifyAll();
	}

	/**
	 * Synchronized, so these flags are written under the lock that getNextFileTodo holds.
	 */
	public synchronized void startLoading() {
		this.doneLoadingFiles = false;
		this.doneLoadingTasks = false;
	}

	public synchronized void doneLoading() {
		// commit before marking loading as done
		commitFileTodos();
		this.doneLoadingFiles = true;
	}

	public boolean isDoneLoading() {
		return this.doneLoadingFiles && this.doneLoadingTasks;
	}

	/**
	 * Synchronized; clears the in-flight set under the lock the other methods use.
	 */
	public synchronized void backupStarted() {
		this.doneLoadingTasks = false;
		// todos handed out before the start are dropped
		this.inFlightTodos.clear();
	}

	public synchronized void backupStopped() {
		// clear the in-flight todos and commit
		this.inFlightTodos.clear();
		commitFileTodos();
	}

	private String msg(String msg) {
		return "FTSM::" + this.guid + "; " + msg;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("BackupFileTodoSet[");
		sb.append("backupSetId=").append(this.backupSetId);
		sb.append(", guid=").append(this.guid);
		sb.append(", doneLoadingFiles=").append(Bool.toChar(this.doneLoadingFiles));
		sb.append(", doneLoadingTasks=").append(Bool.toChar(this.doneLoadingTasks));
		sb.append(", ").append(this.fileTodoSet);
		sb.append(']');
		return sb.toString();
	}
}
