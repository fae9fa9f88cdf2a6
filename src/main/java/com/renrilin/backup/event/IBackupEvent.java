package com.renrilin.backup.event;

import com.renrilin.event.IEvent;

/**
 * Marker for the events a backup manager forwards to its backup listeners.
 */
public interface IBackupEvent extends IEvent {

}
