/*
 * Holds the exit code and the captured standard out and standard error of one command run. It
 * formats them, together with the command, into a bordered multi-line text block.
 */
package com.renrilin.utils;

public class SystemCommandResult {

    /**
     * The no-argument constructor leaves exitCode at 1, so an empty result reports a non-zero code
     * with empty output.
     */
    private int exitCode = 1;
    private String stdOut = null;
    private String stdErr = null;

    protected SystemCommandResult() {
        // hide default
    }

    protected SystemCommandResult(int exitCode, String stdOut, String stdErr) {
        this();
        this.exitCode = exitCode;
        this.stdOut = stdOut;
        this.stdErr = stdErr;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getStdOut() {
        // Null output comes back as an empty string, so callers and getDebugString never see null.
        return (stdOut != null) ? stdOut : "";
    }

    public String getStdErr() {
        return (stdErr != null) ? stdErr : "";
    }

    public String getDebugString(String command) {

        // The padding spaces before each newline are part of the text. Each output section gets an
        // added newline so its END marker starts on its own line.
        return "\n" + "Raw Command: " + command
                               + "                                                            \n" + "Exit Code: "
                               + getExitCode()
                               + "                                                      \n"
                               + "========================                                                                   \n"
                               + "== BEGIN STANDARD OUT ==                                                                   \n"
                               + getStdOut()
                               + "\n"
                               + "==  END STANDARD OUT  ==                                                                 \n"
                               + "==========================                                                                 \n"
                               + "== BEGIN STANDARD ERROR ==                                                                 \n"
                               + getStdErr()
                               + "\n"
                               + "==  END STANDARD ERROR  ==                                                               \n"
                               + "==========================";
    }

    /**
     * Each part is followed by a space, so {"ls","-l"} becomes "ls -l " before formatting, and an
     * empty array gives an empty command.
     */
    public String getDebugString(String[] command) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < command.length; i++) {
            sb.append(command[i] + " ");
        }
        return getDebugString(sb.toString());
    }

}
