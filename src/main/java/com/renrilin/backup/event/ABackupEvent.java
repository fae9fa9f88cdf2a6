/*
 * Base of backup events whose source can be any object, typed as IBackupEvent for backup
 * listeners.
 */
package com.renrilin.backup.event;

import com.renrilin.event.Event;

public abstract class ABackupEvent extends Event implements IBackupEvent {

	private static final long serialVersionUID = 2712468230197447251L;

	public ABackupEvent(Object source) {
		super(source);
	}

}
