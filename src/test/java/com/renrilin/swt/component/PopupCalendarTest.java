/*
 * Checks under an X display that making a PopupCalendar's calendar visible opens exactly one child
 * shell, whose first child control has a non-zero width and height.
 */
package com.renrilin.swt.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/**
 * Under X (Xvfb): the popup calendar shows its calendar.
 */
public class PopupCalendarTest {

    @Test
    public void shownPopupShowsTheCalendar() {
        // Assume skips the test instead of failing it when no X server is named, so runs without
        // Xvfb still pass.
        Assume.assumeTrue("no X display", System.getenv("DISPLAY") != null);
        Display display = new Display();
        try {
            Shell shell = new Shell(display);
            PopupCalendar cal = new PopupCalendar(shell, "cal");
            cal.setCalendarVisible(true);
            Shell[] popups = shell.getShells();
            assertEquals(1, popups.length);
            // The popup's first child is taken as the calendar, and a zero in either dimension
            // fails the check.
            Point size = popups[0].getChildren()[0].getSize();
            assertTrue("calendar size " + size, size.x > 0 && size.y > 0);
        } finally {
            // Disposing the display in finally also disposes the shell and its popup, even when an
            // assertion fails.
            display.dispose();
        }
    }
}
