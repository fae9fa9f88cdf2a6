/*
 * Runs a JFace Action on the SWT UI thread, queued with asyncExec in run or blocking with syncExec
 * in runSynch. The forms without a Display use Display.getCurrent(), so they must be called on a
 * UI thread.
 */
package com.renrilin.swt.util;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class ActionManager {

    public static void run(final Action action) {
        run(Display.getCurrent(), action);
    }

    public static void run(final Display display, final Action action) {
        display.asyncExec(new Runnable() {

            public void run() {
                action.run();
            }
        });
    }

    public static void runSynch(final Action action) {
        runSynch(Display.getCurrent(), action);
    }

    public static void runSynch(final Display display, final Action action) {
        display.syncExec(new Runnable() {

            public void run() {
                action.run();
            }
        });
    }
}
