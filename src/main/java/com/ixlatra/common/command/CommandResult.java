/*
 * Carries one command through CliExecutor, from parsing to its outcome. preprocessCommands creates
 * it with the command and its split arguments and may already set an error. run then skips any
 * result that has an error, or lets the implementation fill in error, result and closeCommandUI. A
 * null error means success.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

public class CommandResult implements Serializable {
    private static final long serialVersionUID = 6538993885953670696L;

    // -------------------------------------------
    // Fields
    // -------------------------------------------

    private CommandInfo command;

    /**
     * The array is kept as given, with the command name already removed by the parser.
     */
    private final String[] arguments;

    /**
     * Null means success. The setters store CPErrors values such as USAGE, SYSTEM or
     * PERMISSION_DENIED.
     */
    private Enum error;

    /**
     * Free-form output of the command, or the error message text after a system error.
     */
    private Object result;

    /**
     * Set by commands such as DisconnectCommand to ask the caller to close the command window.
     */
    private boolean closeCommandUI;

    // -------------------------------------------
    // Constructor
    // -------------------------------------------

    public CommandResult(CommandInfo cmd, String[] args) {
        this.command = cmd;
        this.arguments = args;
    }

    public CommandResult(CommandInfo cmd, String[] args, Enum error) {
        this.command = cmd;
        this.arguments = args;
        this.error = error;
    }

    public CommandResult(CommandInfo cmd, String[] args, Object result) {
        this.command = cmd;
        this.arguments = args;
        this.result = result;
    }

    // -------------------------------------------
    // Public
    // -------------------------------------------

    public boolean isSuccess() {
        // Only the error decides success; a result object can be present on failure too.
        return error == null;
    }

    public void setError(Enum error) {
        this.error = error;
    }

    public void setUsageError() {
        this.error = CPErrors.Command.USAGE;
    }

    public void setSystemError() {
        this.error = CPErrors.Global.SYSTEM;
    }

    /**
     * Stores e.getMessage(), which may be null for exceptions built without a message.
     */
    public void setSystemError(Throwable e) {
        this.error = CPErrors.Global.SYSTEM;
        this.result = e.getMessage();
    }

    public void setSystemError(String message) {
        this.error = CPErrors.Global.SYSTEM;
        this.result = message;
    }

    public Enum getError() {
        return error;
    }

    public CommandInfo getCommand() {
        return command;
    }

    public void setCommand(CommandInfo ci) {
        this.command = ci;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    /**
     * These delegating getters need a non-null command; every result CliExecutor creates has one.
     */
    public String getCommandName() {
        return command.getName();
    }

    public String getCommandDescription() {
        return command.getDescription();
    }

    public String getCommandUsage() {
        return command.getUsage();
    }

    public String[] getArguments() {
        return arguments;
    }

    /**
     * Out-of-range indexes give null, e.g. with args ["a","b"], getArgument(2) returns null; a
     * negative index still throws.
     */
    public String getArgument(int index) {
        if (index < arguments.length) {
            return arguments[index];
        } else {
            return null;
        }
    }

    /**
     * Joins with single spaces, e.g. ["a","b"] gives "a b", so the user's original spacing is not
     * kept.
     */
    public String getFlatArguments() {
        return LangUtils.toString(this.arguments, "", " ", "");
    }

    public boolean isCommandVisible() {
        return command.isVisible();
    }

    public String[] getCommandAliases() {
        return command.getAliases();
    }

    /**
     * Prints either the error or success with the result, never both.
     */
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");

        buffer.append(", command=").append(this.command);
        if (error != null) {
            buffer.append(", error=").append(error);
        } else {
            buffer.append(", success=true");
            buffer.append(", result=").append(result);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setCloseCommandUI(boolean closeCommandUI) {
        this.closeCommandUI = closeCommandUI;
    }

    public boolean isCloseCommandUI() {
        return closeCommandUI;
    }

    public void setPermissionDeniedError() {
        this.error = CPErrors.Global.PERMISSION_DENIED;
    }
}
