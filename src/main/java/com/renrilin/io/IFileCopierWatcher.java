package com.renrilin.io;

/**
 * Told of a copy job's progress by FileCopier, and asked whether the copy must stop.
 */
public interface IFileCopierWatcher {
	public void notify(CopyJob job);

	/** Persists the jobs, e.g. after a direct move that a stop would have to revert. */
	public void save();

	public boolean isInterrupted();
}
