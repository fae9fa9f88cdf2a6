/*
 * Runs a command either through a command dialog on the main window's shell or directly. A command
 * starting with '>' runs locally through a static executor built over the desktop command class.
 * Any other command is sent through Services, with a response proxy for replies.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.command.CommandDialog;
import com.ixlatra.desktop.command.DesktopCommand;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.ui.message.CommandResponseMessage;

import org.eclipse.swt.widgets.Display;

public class CommandAction extends AbstractAction {
    private static final CliExecutor exec = new CliExecutor(null, DesktopCommand.class);

    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    private final String command;
    private final boolean showdlg;

    public CommandAction() {
        this.command = null;
        this.showdlg = true;
    }

    public CommandAction(String cmd) {
        this.command = cmd;
        this.showdlg = false;
    }

    public CommandAction(String cmd, boolean showdlg) {
        this.command = cmd;
        this.showdlg = showdlg;
    }

    @Override
    public void run() {
        if (showdlg) {
            if (MainWindow.getInstance().getShell().isDisposed()) {
                return;
            }
            final CommandDialog dlg = new CommandDialog(MainWindow.getInstance().getShell(), exec, command);
            dlg.open();
        } else {
            // For example, '>status' runs 'status' through the local executor, while 'status' is
            // sent to the service.
            if (command.startsWith(">")) {
                exec.runAll(command.substring(1));
            } else {
                Services.getInstance().sendCommand(command, responseProxy);
            }
        }
    }

    public void receiveMessage(CommandResponseMessage response) {

    }
}
