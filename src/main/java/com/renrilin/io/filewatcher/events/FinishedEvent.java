package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;
import com.renrilin.io.filewatcher.FileChangePublisher;

/**
 * The watcher's driver has reported all the changes it saw so far.
 */
public class FinishedEvent extends Event {
	private static final long serialVersionUID = 1L;

	public FinishedEvent(FileChangePublisher publisher) {
		super(publisher);
	}
}
