/*
 * Resizes the main window's shell to a width and height given as two integer arguments, falling
 * back to the layout's default window size.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import org.eclipse.swt.graphics.Point;

public class WindowSizeCommand implements IDesktopCommand {

    private static final Logger log = LoggerFactory.getLogger(WindowSizeCommand.class.getName());

    public WindowSizeCommand() {
    }

    public void execute(CommandResult result, String... args) throws Exception {
        Point size = CPLayout.WINDOW_SIZE;
        // Only exactly two arguments are read, so "800 600" gives Point(800, 600). If either one
        // fails to parse, a warning is logged and size stays at the default, even when the first
        // one parsed.
        if (args.length == 2) {
            try {
                int x = Integer.parseInt(args[0]);
                int y = Integer.parseInt(args[1]);
                size = new Point(x, y);
            } catch (NumberFormatException e) {
                log.warn("Unable to parse 'window.size' command." + e.getMessage(), e);
            }
        }

        // The size is applied on every call, so running the command without arguments restores the
        // default size.
        MainWindow.getInstance().getShell().setSize(size);
    }

    public void init(IBackupApp iBackupApp) {
    }
}
