package com.ixlatra.desktop.actions;

import org.eclipse.swt.program.Program;

/**
 * Opens a folder in the system's file browser.
 */
public class LaunchFileBrowserAction extends AbstractAction {

    private final String path;

    public LaunchFileBrowserAction(String path) {
        this.path = path;
    }

    @Override
    public void run() {
        Program.launch(path);
    }
}
