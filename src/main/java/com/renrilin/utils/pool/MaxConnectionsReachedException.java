/*
 * Checked exception that the timed checkout in AbstractPool throws when its deadline passes while
 * no idle item is available.
 */
package com.renrilin.utils.pool;

public class MaxConnectionsReachedException extends Exception {

    private static final long serialVersionUID = 3724585278533736060L;

    public MaxConnectionsReachedException() {
        super();
    }

    public MaxConnectionsReachedException(String message) {
        super(message);
    }

    public MaxConnectionsReachedException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaxConnectionsReachedException(Throwable cause) {
        super(cause);
    }

}
