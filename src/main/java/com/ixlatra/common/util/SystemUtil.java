package com.ixlatra.common.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.File;

public class SystemUtil {

    private static final Logger log = LoggerFactory.getLogger(SystemUtil.class.getName());

    /**
     * Convenience method. Defaults to an environment-clearing operation.
     * 
     * @param command
     * @param workingDir
     * @return true if successful, false otherwise
     */
    public static boolean executeCommand(String command, File workingDir, boolean asynchronous) {
        // Passes true for clearEnvironment.
        return executeCommand(command, workingDir, asynchronous, true);
    }

    /**
     * On Windows the given process is started from 'cmd'.
     * 
     * @param command
     * @param workingDir
     * @param asynchronous
     *        Run in background. If true, startup status is not returned.
     * @param clearEnvironment
     *        Clear the environment of any CPD specific properties prior to launching
     * @return true on success, false otherwise
     */
    public static boolean executeCommand(String command, File workingDir, boolean asynchronous,
            boolean clearEnvironment) {
        // On Windows, asynchronous and clearEnvironment are not read, and success only means the
        // start did not throw.
        try {
            log.info("EXEC:: executeCommand(). cmd={}, dir={}", command, workingDir);

            if (SystemProperties.isOs(Os.Windows)) {

                // Without a working directory, cmd starts in the current directory.
                String path = ".";
                if (workingDir != null) {
                    path = workingDir.getAbsolutePath();
                }

                // "start /b" returns as soon as the command is launched, so the command's own
                // result is never seen here.
                final com.jniwrapper.win32.process.Process p = ProcessUtil.execute("cmd /c start /b " + command,
                        false, path);
                final long processId = com.jniwrapper.win32.process.Process.getProcessID(p);
                log.info("EXEC:: Process started. processId={}, cmd={}, dir={}", processId, "cmd /c start /b "
                        + command, path);
                // Wait before closing the process handle
                Thread.sleep(2000);

                // Every Windows call blocks the caller for the two-second sleep before this close.
                p.close();
                return true;
            } else {
                // prefix relative commands with the working directory
                if (!command.startsWith("/") && workingDir != null) {
                    // For example, "run.sh" with working dir /opt/app becomes /opt/app/run.sh.
                    command = workingDir.getAbsolutePath() + "/" + command;
                }

                log.debug(command);

                // Output is not captured in asynchronous mode.
                if (asynchronous) {
                    new SystemCommandRunner(command, clearEnvironment).directory(workingDir).async(true).start();
                } else {
                    final StringBuffer stdOut = new StringBuffer();
                    final StringBuffer stdErr = new StringBuffer();
                    new SystemCommandRunner(command, clearEnvironment).directory(workingDir).stdOut(stdOut).stdErr(
                            stdErr).start();

                    String result = stdOut.toString();
                    if (LangUtils.hasValue(result)) {
                        log.info(command + "  (stdout)\n" + result);
                    }

                    // Stderr output is only logged as a warning; it does not turn the result into
                    // false.
                    result = stdErr.toString();
                    if (LangUtils.hasValue(result)) {
                        log.warn(command + "  (stderr)\n" + result);
                    }
                }
                return true;
            }
        } catch (final Throwable e) {
            // Throwable is caught, so Errors also become a false return.
            log.warn("EXEC:: Exception running command=" + command + ", " + e, e);
            return false;
        }
    }

    public static String getOpenCommand(Os os) {
        if (Os.Windows.equals(os)) {
            return "start";
        }
        if (Os.Macintosh.equals(os)) {
            return "open";
        }
        return "gnome-open";
    }

}
