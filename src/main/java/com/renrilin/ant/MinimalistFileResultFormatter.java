/*
 * JUnit result formatter for Ant that prints only failing tests: failures and errors are collected
 * as they are reported and printed together with stack traces when the test ends. Captured
 * standard output and error are appended to that report, and startTestSuite clears them so one
 * suite's text isn't printed for the next. Output goes to System.out unless setOutput supplies a
 * stream.
 */
package com.renrilin.ant;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.Test;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitResultFormatter;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;

public class MinimalistFileResultFormatter implements JUnitResultFormatter {
    private OutputStream output = System.out;
    private String testout = null;
    private String testerr = null;
    /**
     * Hold what was reported since the last endTest; endTest empties them after printing, so each
     * problem appears once.
     */
    private List<AssertionFailedError> failures = new LinkedList<AssertionFailedError>();
    private List<Throwable> errors = new LinkedList<Throwable>();

    /**
     * Create a new FileResultFormatter
     */
    public MinimalistFileResultFormatter() {
        super();
    }

    /**
     * add a failure test
     */
    @SuppressWarnings("hiding")
    public void addFailure(Test test, AssertionFailedError t) {
        failures.add(t);
    }

    /**
     * add an error test
     */
    @SuppressWarnings("hiding")
    public void addError(Test test, Throwable t) {
        errors.add(t);
    }

    /**
     * start a test
     */
    @SuppressWarnings("hiding")
    public void startTest(Test test) {
    }

    /**
     * end a test
     */
    @SuppressWarnings("hiding")
    public void endTest(Test test) {
        // A passing test writes nothing, not even the captured output.
        if (failures.isEmpty() && errors.isEmpty()) {
            return;
        }

        // Wrapping the stream in a PrintWriter lets printStackTrace write straight into it; the
        // flush below pushes the text out.
        PrintWriter writer = new PrintWriter(output);

        if (!failures.isEmpty()) {
            writer.write("Failures\n=================\n");
            for (AssertionFailedError failure : failures) {
                failure.printStackTrace(writer);
            }
        }

        if (!errors.isEmpty()) {
            writer.write("Errors\n=================\n");
            for (Throwable error : errors) {
                error.printStackTrace(writer);
            }
        }

        if (testout != null) {
            writer.write("Standard out\n=================\n");
            // The captured text is written whenever it is set, so it repeats after every failing
            // test in the suite.
            writer.write(testout);
        }

        if (testerr != null) {
            writer.write("Standard error\n=================\n");
            writer.write(testerr);
        }

        writer.flush();
        // The stream given to setOutput stays open for later tests.
        failures.clear();
        errors.clear();
    }

    /**
     * the output stream to print to
     */
    public void setOutput(OutputStream arg) {
        output = arg;
    }

    /**
     * error str from test
     */
    public void setSystemError(String arg) {
        testerr = arg;
    }

    /**
     * output str from test
     */
    public void setSystemOutput(String arg) {
        testout = arg;
    }

    /**
     * start a test suite
     */
    @SuppressWarnings("hiding")
    public void startTestSuite(JUnitTest arg) throws BuildException {
        testout = null;
        testerr = null;
    }

    /**
     * end a test suite
     */
    @SuppressWarnings("hiding")
    public void endTestSuite(JUnitTest arg) throws BuildException {
    }
}
