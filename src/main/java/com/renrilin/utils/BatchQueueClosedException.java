/*
 * Signals a dequeue on a closed BatchQueue, or an interrupted wait.
 */
package com.renrilin.utils;

public class BatchQueueClosedException extends Exception {

	private static final long serialVersionUID = 1L;

}
