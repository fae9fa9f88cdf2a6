/*
 * Declares a serializable job with an id that can be started, stopped with optional waiting,
 * cancelled, paused, and queried for status.
 */
package com.renrilin.queue;

import java.io.Serializable;

public interface IJob extends Serializable {
	public long getId();

	public void start();

	public void stop(boolean wait);

	public void cancel();

	public boolean isCanceled();

	public boolean isRunning();

	public boolean isPaused();

	public void setPaused(boolean paused);

	public boolean isDone();
}
