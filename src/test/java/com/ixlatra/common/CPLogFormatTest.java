/*
 * Checks that a CPLogFormat built with a nested class name writes that name, dollar sign included,
 * in place of the lorbetec folder in a logged home path.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertTrue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class CPLogFormatTest {

    @Test
    public void nestedClassNameReplacesTheAppNameAsWritten() {
        CPLogFormat format = new CPLogFormat("CPLogFormatTest$Inner");
        LoggingEvent event = new LoggingEvent(Logger.class.getName(), Logger.getLogger("test"), Level.INFO,
                "identity read from ~/.lorbetec/.identity", null);

        String line = format.format(event);
        // Passing the line as the message makes a failure print the whole formatted output.
        assertTrue(line, line.contains("~/.CPLogFormatTest$Inner/.identity"));
    }
}
