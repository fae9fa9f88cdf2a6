/*
 * Checked exception for command usage errors, with or without a message.
 */
package com.ixlatra.common.command;

public class CommandUsageException extends Exception {

    private static final long serialVersionUID = -5697689434429571293L;

    public CommandUsageException() {
        super();
    }

    public CommandUsageException(final String message) {
        super(message);
    }
}
