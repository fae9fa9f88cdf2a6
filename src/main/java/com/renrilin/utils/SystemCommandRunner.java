package com.renrilin.utils;

import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Fluent builder around ProcessBuilder. Each start launches a new process, and process refers to
 * the most recent one.
 */
public class SystemCommandRunner {
    private static final Logger log = LoggerFactory.getLogger(SystemCommandRunner.class.getName());

    private Appendable stdOutString;
    private OutputStream stdOutStream;
    private Appendable stdErrString;
    private OutputStream stdErrStream;
    private boolean async = false;

    /**
     * Returned by start when waiting is interrupted, so it cannot be mistaken for a normal exit
     * code.
     */
    private static int ERROR = Integer.MAX_VALUE;

    private final ProcessBuilder processBuilder;
    private Process process = null;

    /**
     * Create a SystemCommandRunner using the specified ProcessBuilder.
     * 
     * @param pb
     *            ProcessBuilder to be used in the execution of this command.
     */
    public SystemCommandRunner(ProcessBuilder pb) {
        // Uses pb as given, so its environment is not cleared here.
        this.processBuilder = pb;
    }

    /**
     * Create a SystemCommandRunner using this String as the command. The command is split on spaces. If you pass in a
     * command with quotes and you want those quoted terms to be treated as a single entity, use an array version of the
     * constructor.
     * 
     * @param command
     *            String to be used to create the ProcessBuilder internally
     */
    public SystemCommandRunner(String command) {
        // Clears the environment by default, so the child gets no variables unless they are added
        // through environment() before start.
        this(command, true);
    }

    /**
     * Create a SystemCommandRunner using this String as the command. The command is split on spaces. If you pass in a
     * command with quotes and you want those quoted terms to be treated as a single entity, use an array version of the
     * constructor.
     * 
     * @param command
     *            String to be used to create the ProcessBuilder internally
     * @param clearEnvironment
     *            flag to determine whether to clear this command shell's environment variables. Default is true.
     */
    public SystemCommandRunner(String command, boolean clearEnvironment) {
        // The string is split on the space character only; quotes are not honoured.
        this(SystemCommandRunner.convertToArray(command), clearEnvironment);
    }

    /**
     * Create a SystemCommandRunner using this array of strings as the command.
     * 
     * @param systemCommand
     *            String array that will constitute the command
     */
    public SystemCommandRunner(String[] systemCommand) {
        this(systemCommand, true);
    }

    /**
     * Create a SystemCommandRunner using this array of strings as the command.
     * 
     * @param systemCommand
     *            String array that will constitute the command
     * @param clearEnvironment
     *            flag to determine whether to clear this command shell's environment variables. Default is true.
     */
    public SystemCommandRunner(String[] systemCommand, boolean clearEnvironment) {
        this.processBuilder = new ProcessBuilder();
        if (clearEnvironment) {
            // Clearing must happen before start; the map is read when the process is launched.
            processBuilder.environment().clear();
        }
        processBuilder.command(systemCommand);
    }

    /**
     * Optionally redirect stdOut stream to a specified OutputStream. NOTE: stdOut and stdErr can be sent to the same
     * OutputStream, but they will not necessarily be in the correct order chronologically. They can be redirected to the
     * same Appendable, but in that case they will not necessarily be in the correct order, and the Appendable *must* be
     * thread safe such as StringBuffer (as opposed to StringBuilder).
     * 
     * @param os
     */
    public SystemCommandRunner stdOut(OutputStream os) {
        this.stdOutStream = os;
        return this;
    }

    /**
     * Optionally redirect stdOut, but instead of sending to an OutputStream, grab the output into the specified
     * Appendable. *Caution*: If using this method be sure to use a thread safe Appendable such as StringBuffer. Same
     * ordering caveats as applied to the OutputStream operator.
     * 
     * @param buffer
     */
    public SystemCommandRunner stdOut(Appendable buffer) {
        this.stdOutString = buffer;
        return this;
    }

    /**
     * Optionally redirect stdErr stream to a specified OutputStream. NOTE: stdOut and stdErr can be sent to the same
     * OutputStream, but they will not necessarily be in the correct order chronologically. They can be redirected to the
     * same Appendable, but in that case they will not necessarily be in the correct order, and the Appendable *must* be
     * thread safe such as StringBuffer (as opposed to StringBuilder)!
     * 
     * @param os
     */
    public SystemCommandRunner stdErr(OutputStream os) {
        this.stdErrStream = os;
        return this;
    }

    /**
     * Optionally redirect stdErr, but instead of sending to an OutputStream, grab the output into the specified
     * Appendable. *Caution*: If using this method be sure to use a thread safe Appendable such as StringBuffer. Same
     * ordering caveats as applied to the OutputStream operator.
     * 
     * @param buffer
     */
    public SystemCommandRunner stdErr(Appendable buffer) {
        this.stdErrString = buffer;
        return this;
    }

    /**
     * @param redirect
     *            true if this runner should capture stdErr and stdOut and redirect it to the same buffer. false
     *            otherwise
     */
    public SystemCommandRunner redirectErrorStream(boolean redirect) {
        // When true, error output arrives on the process input stream. The stdErr targets then
        // receive nothing, and everything lands in the stdOut targets.
        this.processBuilder.redirectErrorStream(redirect);
        return this;
    }

    /**
     * @return true if the output of this runner will redirect stdErr into stdOut stream (as determined by the downstream
     *         stream collectors)
     */
    public boolean redirectErrorStream() {
        return this.processBuilder.redirectErrorStream();
    }

    /**
     * Set the working directory of the process
     * 
     * @param workingDir
     *            working directory where the process should be started
     */
    public SystemCommandRunner directory(File workingDir) {
        this.processBuilder.directory(workingDir);
        return this;
    }

    /**
     * @return the working directory for the process, or null if it is not set
     */
    public File directory() {
        return this.processBuilder.directory();
    }

    /**
     * The environment variables for this process to run with. You should modify its contents and not the reference.
     * 
     * @return reference to this runner's environment variables
     */
    public Map<String, String> environment() {
        // This is the live map from the ProcessBuilder, so changes apply to every later start.
        return this.processBuilder.environment();
    }

    /**
     * Use async call for this process
     * 
     * @param asynchronous
     * @return this runner
     */
    public SystemCommandRunner async(boolean asynchronous) {
        this.async = asynchronous;
        return this;
    }

    /**
     * Starts the process.
     * 
     * @return returns the exit code if it's synchronous. If it is asynchronous 0 is returned right away, so if there's
     *         some information the caller desires about the asynch call then you will have to collect it on the
     *         streams...
     * @throws IOException
     */
    public int start() throws IOException {
        if (log.isDebugEnabled()) {
            StringBuilder cmd = new StringBuilder();
            for (String s : processBuilder.command()) {
                cmd.append(s).append(" ");
            }
            log.debug("start: " + cmd);
        }

        process = processBuilder.start();

        int exitCode = ERROR; // Initialize out of range value
        try {
            // Null targets are allowed. The reader still drains the stream, which keeps the
            // process from blocking on a full pipe.
            Thread iThread = new Thread(new StreamReader(process.getInputStream(), stdOutString, stdOutStream));
            Thread eThread = new Thread(new StreamReader(process.getErrorStream(), stdErrString, stdErrStream));

            // Don't let I/O streams fill up or they will block
            iThread.start();
            eThread.start();

            // In async mode, 0 is returned once the readers start. The exit code is never read,
            // and destroy is the way to stop the process.
            if (async) {
                return 0;
            }

            // Join before waitFor so every target holds the complete output when the exit code is
            // returned.
            iThread.join();
            eThread.join();

            exitCode = process.waitFor();
        } catch (InterruptedException ie) {
        }

        return exitCode;
    }

    /**
     * Performs abort of asynchronous process if command crashes and/or still has work left to be completed in the
     * background. Calling this abort does not guarantee that any processes spun by the async process will be killed by
     * the underlying OS.
     */
    public void destroy() {
        // Does nothing before start. Closing the streams first ends the reader threads' blocking
        // reads before the process is destroyed.
        if (process != null) {
            IOUtil.close(process.getInputStream());
            IOUtil.close(process.getErrorStream());
            IOUtil.close(process.getOutputStream());
            process.destroy();
        }
    }

    /**
     * Consumes any input that becomes available from a java.lang.Process input stream, which could be the standard out
     * or error streams. Currently, the character encoding is system default; it could be made user configurable if
     * needed. If an Appendable is provided, then output is appended to it. If an OutputStream is provided, then output
     * is also written to it.
     */
    static class StreamReader implements Runnable {
        private InputStream is = null;
        private Appendable sb = null;
        private OutputStream redirect = null;
        private final int bufSize = 1024;

        /**
         * Consumes any input that becomes available from a java.lang.Process input stream, which could be the standard
         * out or error streams. Currently, the character encoding is system default; it could be made user configurable
         * if needed.
         * 
         * @param is
         *            The Process input stream; either the standard out or error stream.
         */
        public StreamReader(InputStream is, Appendable sb, OutputStream redirect) {
            this.is = is;
            this.sb = sb;
            this.redirect = redirect;
        }

        @Override
        public void run() {
            try {
                byte buf[] = new byte[bufSize];
                int readByteCount = 0;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Bytes go to redirect unchanged. The Appendable receives the whole output once the
                // stream ends, decoded at once with the default charset, so no character is split.
                while ((readByteCount = is.read(buf)) != -1) {
                    // Note: Using appended doesn't necessarily preserve the order between stdout and stderr.
                    if (sb != null) {
                        bytes.write(buf, 0, readByteCount);
                    }

                    if (redirect != null) {
                        // redirect is never flushed or closed here; the caller owns it.
                        redirect.write(buf, 0, readByteCount);
                    }
                }
                if (sb != null) {
                    sb.append(bytes.toString());
                }
            } catch (IOException e) {
                // A read failure ends only this reader; start is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts a space separated list back into an array of strings.
     * <p>
     * WARNING: Do not attempt to convert command lines with quoted arguments into arrays this way, since the algorithm
     * tokenizes on spaces and does not pay attention to quotes.
     * 
     * @param cmd
     *            The command list as a space separated string
     * @return An array of tokens representing the command line which will be executed by the system.
     */
    private static String[] convertToArray(String cmd) {
        return LangUtils.split(cmd, ' ');
    }

    /**
     * Executes the specified system command and runs it returning a SystemCommandResult.
     * 
     * @param command
     *            space delimited system command to execute
     * @return SystemCommandResult object describing the results of executing the specified command; never null
     */
    public static SystemCommandResult runForResult(String command) {
        return runForResult(convertToArray(command));
    }

    /**
     * Executes the specified system command and runs it returning a SystemCommandResult.
     * 
     * @param command
     *            system command and its arguments to execute
     * @return SystemCommandResult object describing the results of executing the specified command; never null
     */
    public static SystemCommandResult runForResult(String[] command) {

        // One builder per stream, so no Appendable is shared between threads. The builders are
        // read only after start has joined both readers.
        final StringBuilder out = new StringBuilder();
        final StringBuilder err = new StringBuilder();

        int exitCode = 1;
        SystemCommandResult result = new SystemCommandResult();
        try {
            // A nonzero exit code is returned inside the result, not thrown.
            exitCode = new SystemCommandRunner(command).stdOut(out).stdErr(err).start();
        } catch (IOException e) {
            log.warn("IOException running system command: " + LangUtils.toString(command) + " Message: "
                                   + e.getMessage());
            // Launch failures yield the default result: exit code 1 with empty output.
            return result;
        }

        result = new SystemCommandResult(exitCode, out.toString(), err.toString());
        // The warning appears only when debug logging is on and standard error is non-empty.
        if (log.isDebugEnabled() && (err.length() > 0)) {
            log.warn("System command " + LangUtils.toString(command) + " had error. standard error=\n"
                                   + err.toString() + "\nstandard out=" + out.toString());
        }

        return result;

    }

    /**
     * method that returns the SystemCommandRunner Builder created with <code>command</code> to execute.
     * 
     * @param command
     *            The command you intend to run, but it's up to you to start it.
     * @return Builder for the SystemCommandRunner
     */
    public static SystemCommandRunner buildRunner(String command) {

        // runForResult(SystemCommandRunner) reads these builders back through the runner's fields.
        final StringBuilder out = new StringBuilder();
        final StringBuilder err = new StringBuilder();

        return new SystemCommandRunner(convertToArray(command)).stdOut(out).stdErr(err);
    }

    /**
     * Given the SystemCommandRunner, run it and return the SystemCommandResult
     * 
     * @param runner
     *            The SystemCommandRunner returned from the <code>buildRunner()</code> method.
     * @return SystemCommandResult object describing the results of executing the specified command; never null
     */
    public static SystemCommandResult runForResult(SystemCommandRunner runner) {

        int exitCode = 1;
        SystemCommandResult result = new SystemCommandResult();
        try {
            exitCode = runner.start();
        } catch (IOException e) {
            log.warn("IOException running system command: " + LangUtils.toString(runner.processBuilder.command())
                                   + " Message: " + e.getMessage());
            return result;
        }

        // Requires both stdOut and stdErr Appendables to be set, as buildRunner does. A runner
        // without them fails here on toString.
        result = new SystemCommandResult(exitCode, runner.stdOutString.toString(), runner.stdErrString.toString());
        // Unlike the String[] overload, this logs any standard error output whatever the log
        // level.
        if (runner.stdErrString.toString().length() > 0) {
            log.warn("System command " + LangUtils.toString(runner.processBuilder.command())
                                   + " had error. standard error=\n" + runner.stdErrString.toString()
                                   + "\nstandard out=" + runner.stdOutString.toString());
        }

        return result;

    }

    /**
     * Executes the specified system command and returns standard out as a String. Note that it does not return standard
     * error so it's suggested that you capture that output using a SystemCommandResult instead.
     * 
     * @param command
     *            space delimited system command to execute
     * @return a String representing the standard output of running the system command specified. If std out is empty
     *         then the returned string is an empty String (not null).
     */
    public static String run(String command) {
        SystemCommandResult result = runForResult(command);
        // runForResult never returns null here, so the result is standard out, or "" if the
        // command could not be launched.
        return (result != null) ? result.getStdOut() : null;
    }

}
