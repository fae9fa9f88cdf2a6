/*
 * A TreeException for edge sets that don't form a valid forest, as when SimpleForest validation
 * finds an unexpected root.
 */
package com.renrilin.tree;

public class MalformedTreeException extends TreeException {
    private static final long serialVersionUID = -5314054495625042299L;

    public MalformedTreeException(String message) {
        super(message);
    }

    public MalformedTreeException(String message, Throwable cause) {
        super(message, cause);
    }
}
