package com.renrilin.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Use SystemCommandRunner instead for both synchronous and asynchronous calls.
 */
@Deprecated
public class RunSystemCommand {
    /**
     * Sentinel exit code, returned when waiting is interrupted before the process exit code is
     * read. Real exit codes are expected to be far below this value.
     */
    private static int ERROR = Integer.MAX_VALUE;

    private RunSystemCommand() {
    }

    /**
     * <b>NOT FOR PUBLIC USE. INTERNAL USE ONLY.</b>
     * 
     * <p>
     * Use SystemCommandRunner instead for both synchronous and asynchronous calls.
     * <p>
     * 
     * Runs a system command and returns the process exit code. This is a synchronous call.
     * <p>
     * 
     * @param cmd
     *            The system command to run
     * 
     * @return Process exit code (ouch!)
     * @throws IOException
     */
    @Deprecated
    public static int exec(String cmd) throws IOException {
        // String commands are split on whitespace by convertToArray. New, discarded buffers mean
        // the caller gets only the exit code.
        return exec(convertToArray(cmd), new StringBuffer(), new StringBuffer());
    }

    @Deprecated
    public static int exec(String cmd, OutputStream redirect) throws IOException {
        return exec(convertToArray(cmd), new StringBuffer(), new StringBuffer(), redirect);
    }

    @Deprecated
    public static int exec(String[] cmd) throws IOException {
        return exec(cmd, new StringBuffer(), new StringBuffer());
    }

    @Deprecated
    public static int exec(String[] cmd, OutputStream redirect) throws IOException {
        return exec(cmd, new StringBuffer(), new StringBuffer(), redirect);
    }

    @Deprecated
    public static int exec(String cmd, StringBuffer stdout) throws IOException {
        return exec(convertToArray(cmd), stdout, new StringBuffer());
    }

    @Deprecated
    public static int exec(String[] cmd, StringBuffer stdout) throws IOException {
        return exec(cmd, stdout, new StringBuffer());
    }

    @Deprecated
    public static int exec(String cmd, StringBuffer stdout, StringBuffer stderr) throws IOException {
        // A null redirect makes StreamReader fall back to its own ByteArrayOutputStream, so the
        // reader never writes to null.
        return exec(convertToArray(cmd), stdout, stderr, null);
    }

    @Deprecated
    public static int exec(String[] cmd, StringBuffer stdout, StringBuffer stderr) throws IOException {
        return exec(cmd, stdout, stderr, null);
    }

    @Deprecated
    public static int exec(String cmd, StringBuffer stdout, OutputStream redirect) throws IOException {
        return exec(convertToArray(cmd), stdout, new StringBuffer(), redirect);
    }

    @Deprecated
    public static int exec(String[] cmd, StringBuffer stdout, OutputStream redirect) throws IOException {
        return exec(cmd, stdout, new StringBuffer(), redirect);
    }

    /**
     * Runs a system command and returns the process exit code. The process standard out and standard error are redirected
     * to the StringBuffers provided, which are populated while the system command runs. This is a synchronous call; once
     * the process completes the return value is set and control is returned.
     * 
     * @param cmd
     *            The system command to run
     * @param stdout
     *            A StringBuffer that will store anything the process writes to standard out
     * @param stderr
     *            A StringBuffer that will store anything the process writes to standard error
     * @return Process exit code
     * @throws IOException
     */
    @Deprecated
    public static int exec(String cmd, StringBuffer stdout, StringBuffer stderr, OutputStream redirect)
                    throws IOException {
        return exec(convertToArray(cmd), stdout, stderr, redirect);
    }

    /**
     * Runs a system command and returns the process exit code. The process standard out and standard error are redirected
     * to the StringBuffers provided, which are populated while the system command runs. This is a synchronous call; once
     * the process completes the return value is set and control is returned.
     * 
     * @param cmd
     *            The system command to run
     * @param stdout
     *            A StringBuffer that will store anything the process writes to standard out
     * @param stderr
     *            A StringBuffer that will store anything the process writes to standard error
     * @return Process exit code
     * @throws IOException
     */
    @Deprecated
    public static int exec(String[] cmd, StringBuffer stdout, StringBuffer stderr, OutputStream redirect)
                    throws IOException {
        Process p = Runtime.getRuntime().exec(cmd);

        int exitCode = ERROR; // Initialize out of range value
        // If the calling thread is interrupted during either join or waitFor, the wait is
        // abandoned, the process is destroyed, the interrupt flag is restored and ERROR is returned.
        try {
            // Only standard out is copied to redirect. Standard error goes only to its buffer.
            Thread iThread = new Thread(new StreamReader(p.getInputStream(), stdout, redirect));
            Thread eThread = new Thread(new StreamReader(p.getErrorStream(), stderr));

            // Don't let I/O streams fill up or they will block
            iThread.start();
            eThread.start();

            // Both readers are joined before waitFor, so stdout and stderr hold the complete
            // output by the time the exit code is returned.
            iThread.join();
            eThread.join();

            exitCode = p.waitFor();
        } catch (InterruptedException ie) {
            p.destroy();
            Thread.currentThread().interrupt();
        } finally {
            p.getOutputStream().close();
            p.getInputStream().close();
            p.getErrorStream().close();
        }

        return exitCode;
    }

    /**
     * Executes the system command asynchronously. Standard out and standard error are streamed so the process will not
     * block. Any standard out and standard error are ignored.
     * <p>
     * <b>NOTE: The standard out and standard error will only flush if the command has some activity which generates
     * output.</b>
     * 
     * @param cmd
     *            The system command to run
     * @throws IOException
     */
    @Deprecated
    public static void execAsync(String cmd) throws IOException {
        execAsync(convertToArray(cmd));
    }

    @Deprecated
    public static void execAsync(String cmd, OutputStream redirect) throws IOException {
        execAsync(convertToArray(cmd), redirect);
    }

    @Deprecated
    public static void execAsync(String[] cmd) throws IOException {
        execAsync(cmd, null);
    }

    /**
     * Executes the system command asynchronously. Standard out and standard error are streamed so the process will not
     * block. Any standard out and standard error are ignored.
     * <p>
     * <b>NOTE: The standard out and standard error will only flush if the command has some activity which generates
     * output.</b>
     * 
     * @param cmd
     *            The system command to run
     * @throws IOException
     */
    @Deprecated
    public static void execAsync(String[] cmd, OutputStream redirect) throws IOException {
        // Returns as soon as the readers start, without waiting. The exit code is never collected,
        // and output goes to throwaway buffers unless redirect is given.
        Process p = Runtime.getRuntime().exec(cmd);

        Thread iThread = new Thread(new StreamReader(p.getInputStream(), new StringBuffer(), redirect));
        Thread eThread = new Thread(new StreamReader(p.getErrorStream(), new StringBuffer()));

        iThread.start();
        eThread.start();
    }

    /**
     * Consumes any input that becomes available from a java.lang.Process input stream, which could be the standard out or
     * error streams. Currently, the character encoding is system default; it could be made user configurable if needed.
     * If a StringBuffer is provided, then output is appended to it. If an OutputStream is provided, then output is also
     * written to it.
     */
    static class StreamReader implements Runnable {
        /**
         * The defaults are replaced only by non-null constructor arguments, so run never sees a
         * null buffer or stream.
         */
        private InputStream is = null;
        private StringBuffer sb = new StringBuffer();
        private OutputStream redirect = new ByteArrayOutputStream();
        private final int bufSize = 1024;

        /**
         * Consumes any input that becomes available from a java.lang.Process input stream, which could be the standard
         * out or error streams. Currently, the character encoding is system default; it could be made user configurable
         * if needed.
         * 
         * @param is
         *            The Process input stream; either the standard out or error stream.
         */
        public StreamReader(InputStream is, StringBuffer sb) {
            this(is, sb, null);
        }

        public StreamReader(InputStream is, StringBuffer sb, OutputStream redirect) {
            this.is = is;
            if (null != sb) {
                this.sb = sb;
            }
            if (null != redirect) {
                this.redirect = redirect;
            }
        }

        public void run() {
            try {
                // Each chunk is written with print, so redirect receives only the process's own
                // line breaks. For example, "Hello\n" reaches redirect as "Hello\n".
                PrintWriter pw = new PrintWriter(redirect);
                InputStreamReader isr = new InputStreamReader(is);
                boolean go = true;
                String str = "";
                char buf[] = new char[bufSize];
                while (go) {
                    int read = isr.read(buf);
                    if (read != -1) {
                        // The stream is decoded as a whole using the platform default charset.
                        str = new String(buf, 0, read);
                        sb.append(str);
                        pw.print(str);
                    } else {
                        go = false;
                    }
                }
                // Flushed but never closed; redirect stays open and remains the caller's to close.
                pw.flush();
            } catch (IOException e) {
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
        ArrayList cmds = new ArrayList();

        // Default delimiters are space, tab, newline, carriage return and form feed, and runs of
        // them collapse. For example, "cp  a b" gives ["cp", "a", "b"], and an empty string gives
        // an empty array.
        StringTokenizer tokenizer = new StringTokenizer(cmd);

        while (tokenizer.hasMoreTokens()) {
            cmds.add(tokenizer.nextToken());
        }

        return (String[])cmds.toArray(new String[cmds.size()]);
    }

    /**
     * Helper method to reduce duplicate code.
     * 
     * @param exitCode
     * @param expectedExitCode
     * @param testName
     */
    private static void checkExitCode(int exitCode, int expectedExitCode, String testName) {
        // Prints the outcome only; a mismatch does not stop the remaining tests.
        if (exitCode == expectedExitCode) {
            System.out.println(testName + ": SUCCESS");
        } else {
            System.out.println(testName + ": ERROR");
        }
    }

    /**
     * Manual test harness. It writes files under C:, needs cp and cat on the path, and reports
     * results on standard out.
     */
    public static void main(String[] args) {
        final String MESSAGE = "Hello";
        final String s = File.separator;
        final int SUCCESS = 0;
        // This local ERROR, the exit code expected from a failed cp, hides the class field of the
        // same name.
        final int ERROR = 1;
        try {
            FileOutputStream os = new FileOutputStream(new File("C:" + s + "test.txt"));
            FileOutputStream os2 = new FileOutputStream(new File("C:" + s + "test4.txt"));
            PrintWriter pw = new PrintWriter(os);
            pw.println(MESSAGE);
            pw.flush();
            pw.close();
            StringBuffer stdout = new StringBuffer();
            int exitCode = 0;
            exitCode = RunSystemCommand.exec("cp C:" + s + "test.txt C:" + s + "test2.txt");
            checkExitCode(exitCode, SUCCESS, "test1");

            exitCode = RunSystemCommand.exec(new String[] {"cp", "C:" + s + "test.txt", "C:" + s + "test3.txt"});
            checkExitCode(exitCode, SUCCESS, "test2");

            exitCode = RunSystemCommand.exec("cat C:" + s + "test.txt", stdout);
            checkExitCode(exitCode, SUCCESS, "test3");
            if (!stdout.toString().trim().equals(MESSAGE)) {
                System.out.println("Error1; stdout not expected; stdout=" + stdout + "; expected=" + MESSAGE);
            }

            stdout = new StringBuffer();
            exitCode = RunSystemCommand.exec(new String[] {"cat", "C:" + s + "test.txt"}, stdout);
            checkExitCode(exitCode, SUCCESS, "test4");
            if (!stdout.toString().trim().equals(MESSAGE)) {
                System.out.println("Error2; stdout not expected; stdout=" + stdout + "; expected=" + MESSAGE);
            }

            stdout = new StringBuffer();
            // Routes standard out into test4.txt through os2, then reads the first line back to
            // check it.
            exitCode = RunSystemCommand.exec("cat C:" + s + "test.txt", stdout, os2);
            checkExitCode(exitCode, SUCCESS, "test5");
            os2.close();
            FileInputStream in = new FileInputStream(new File("C:" + s + "test4.txt"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // trim strips any whitespace left around the line.
            String temp = reader.readLine().trim();
            reader.close();
            if (!temp.equals(MESSAGE)) {
                System.out.println("Error3; stdout not expected; stdout=" + stdout + "; expected=" + MESSAGE);
            }

            // test100.txt is never created, so cp is expected to fail with exit code 1.
            exitCode = RunSystemCommand.exec("cp C:" + s + "test100.txt C:" + s + "test2.txt");
            checkExitCode(exitCode, ERROR, "test6");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
