package com.renrilin.backup.exception;

/**
 * Thrown when a backup or restore queue can go on no longer (stopped, or missing what it needs).
 */
public class QueueNotRunning extends RuntimeException {

	private static final long serialVersionUID = -6000497361052358722L;

	public QueueNotRunning(String message) {
		super(message);
	}
}
