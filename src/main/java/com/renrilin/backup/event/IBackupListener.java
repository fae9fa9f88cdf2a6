package com.renrilin.backup.event;

/**
 * Receives backup events through handleEvent(XEvent) methods, found by the publisher's Listener.
 */
public interface IBackupListener {

}
