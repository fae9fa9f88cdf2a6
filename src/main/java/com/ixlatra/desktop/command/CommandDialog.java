/*
 * Implements a modal dialog with a command line above an embedded browser that shows results as
 * HTML. Pressing Enter sends the typed text. Text starting with ">" runs locally through the
 * CliExecutor and is rendered at once; anything else goes to the service with responseProxy as the
 * reply target, and receiveMessage renders the reply later. processResults either closes the
 * dialog, when a result asks for that and none failed, or builds HTML from each result. Success
 * output is formatted per command and failures per error. Without a browser, no initial command is
 * sent and the first service reply closes the dialog.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.HTMLEncoder;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Validate;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CommandDialog extends CPDialog {
    private final CliExecutor exec;

    /**
     * Display.getCurrent() is read when the dialog is constructed, so construction must happen on
     * an SWT display thread for the proxy to get a display.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    private CPGridFormBuilder form;

    private Text cmdText;

    private Browser browser;

    private final String initialCommand;

    public CommandDialog(Shell parent, CliExecutor exec, String initialCommand) {
        super(parent, null, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        // When initialCommand has no value, help is used, so the browser opens on the command
        // list.
        this.initialCommand = (!LangUtils.hasValue(initialCommand)) ? DesktopCommand.HELP : initialCommand;
        this.exec = exec;
    }

    @Override
    public void createControls(AppComposite view) {
        final CommandDialog self = this;

        form = new CPGridFormBuilder(view);
        form.layout().columns(1).compact();

        cmdText = form.createTextInput();
        form.layout(cmdText).fill(true, false);

        Map<String, CommandInfo> cmds = new TreeMap<String, CommandInfo>();
        CliExecutor.addCommandsFromInterface(cmds, CommonCommand.class, true);
        CliExecutor.addCommandsFromInterface(cmds, ServiceCommand.class, true);
        CliExecutor.addCommandsFromInterface(cmds, DesktopCommand.class, true);

        CommandKeyListener keyListener = new CommandKeyListener(cmdText);
        cmdText.addKeyListener(keyListener);

        if (AppModel.getInstance().isBrowserAvailable()) {
            browser = new Browser(view, SWT.NONE);
            browser.addTitleListener(new TitleListener() {
                @Override
                public void changed(TitleEvent event) {
                    // Whenever the page title changes, the shell title is reset to the
                    // Command.title string, so rendered HTML never replaces the dialog title.
                    self.getShell().setText(form.getString("Command.title"));
                }
            });
            form.layout(browser).fill(true, true);
            // Running the initial command later, through asyncExec, lets the dialog finish opening
            // first; the dispose check covers a dialog closed in the meantime.
            view.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!view.isDisposed()) {
                        sendCommand(initialCommand);
                    }
                }
            });
        } else {
            browser = null;
        }
    }

    @Override
    public Point getDefaultSize() {
        Shell parent = getParent();
        Point parentSize = parent.getSize();
        // For example, a 1000 x 700 parent gives a 970 x 600 dialog.
        return new Point(parentSize.x - 30, parentSize.y - 100);
    }

    private class CommandKeyListener implements KeyListener {
        private final Text command;

        public CommandKeyListener(Text lCommand) {
            this.command = lCommand;
        }

        @Override
        public void keyPressed(KeyEvent e) {

        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Only Enter triggers a send; the field is cleared before sending so the next command
            // starts blank.
            if (e.character == '\r') {
                String text = Validate.filterNoEncode(command.getText());
                SWTUtil.setText(command, "");
                sendCommand(text);
            }
        }
    }

    public void sendCommand(String text) {
        // Both entry points can arrive after the dialog is gone, from the asyncExec runnable or a
        // late service reply.
        if (getShell().isDisposed() || cmdText.isDisposed()) {
            return;
        }
        // The ">" is stripped, so ">dump memory" runs "dump memory" locally, while the untrimmed
        // text is used as the heading.
        if (text.startsWith(">")) {
            // run desktop only commands
            List<CommandResult> desktopResults = exec.runAll(text.substring(1));
            // show any results locally
            processResults(text, desktopResults);
        } else {
            // send the command to the service
            Services.getInstance().sendCommand(text, responseProxy);
            if (browser != null) {
                browser.setText("<b>Please wait...</b>");
            }
        }
    }

    public void receiveMessage(CommandResponseMessage response) {
        if (getShell().isDisposed() || cmdText.isDisposed()) {
            return;
        }
        if (browser == null) {
            // no browser; just close for now...
            close();
            return;
        }

        // The response context is expected to be the command text that was sent, and it is used as
        // the heading.
        String commandText = (String) response.getContext();
        if (response.isSuccess()) {
            processResults(commandText, response.getResults());
        } else {
            String msg = Errors.get(response.getFirstError());
            if (browser != null) {
                // The heading is built with null arguments, so only the command text appears
                // before the error message.
                browser.setText(getCommandTitleHtml(commandText, null) + msg);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void processResults(String commandText, List<CommandResult> results) {
        if (browser == null) {
            return;
        }

        boolean error = false;
        boolean close = false;
        // Flags accumulate across every result: one close request and one failure are enough to
        // set them.
        for (CommandResult r : results) {
            close |= r.isCloseCommandUI();
            error |= !r.isSuccess();
        }

        // The dialog closes only when every result succeeded and at least one asked to close. A
        // successful refresh therefore closes it, while a refresh that ends in a usage error stays
        // open to show the usage.
        if (!error && close) {
            close();
            return;
        }

        StringBuilder b = new StringBuilder();
        for (CommandResult r : results) {
            // An unknown command is shown with the text the user typed, not with a command-name
            // heading.
            if (!r.isSuccess() && r.getError().equals(CPErrors.Command.UNKNOWN)) {
                b.append(MessageFormat.format("<p><b>{0}</b></p><p>Unknown command.</p>", commandText));
                continue;
            }
            b.append(getCommandTitleHtml(r.getCommandName(), r.getFlatArguments()));
            if (r.isSuccess()) {
                b.append(getCommandSuccessHtml(r));
            } else {
                b.append(getCommandErrorHtml(r));
            }
        }
        browser.setText(b.toString());
    }

    private Object getCommandErrorHtml(CommandResult r) {
        Enum error = r.getError();
        // Missing usage or description text becomes an empty string, because MessageFormat would
        // print "null" for a null argument.
        if (error.equals(CPErrors.Command.USAGE)) {
            String usage = r.getCommandUsage();
            if (LangUtils.hasValue(usage)) {
                usage = HTMLEncoder.encode(usage);
            } else {
                usage = "";
            }
            String desc = r.getCommandDescription();
            if (LangUtils.hasValue(desc)) {
                desc = HTMLEncoder.encode(desc);
            } else {
                desc = "";
            }
            return MessageFormat.format("<p>Usage:</p><blockquote><pre>{0}</pre></blockquote><p>{1}</p>", usage, desc);
        } else if (error.equals(CPErrors.Command.UNKNOWN)) {
            return "Unknown command";
        } else if (error.equals(CPErrors.Global.PERMISSION_DENIED)) {
            return "Permission denied.";
        } else if (error.equals(CPErrors.Command.BLOCKED_PROPERTY)) {
            return "The property can not be changed.";
        } else if (error.equals(CPErrors.Global.SYSTEM)) {
            String result = "";
            if (r.getResult() != null) {
                result = " : " + HTMLEncoder.encode(r.getResult().toString());
            }
            return "System Error" + result;
        } else {
            // Any other error shows its enum constant name, with the encoded result appended when
            // one exists.
            String result = error.name();
            if (r.getResult() != null) {
                result += " : " + HTMLEncoder.encode(r.getResult().toString());
            }
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private Object getCommandSuccessHtml(CommandResult r) {
        Object o = r.getResult();
        // The help result is the Collection of CommandInfo that HelpCommand stores; each row shows
        // the name, any aliases in parentheses, and the description.
        if (r.getCommandName().equals(DesktopCommand.HELP)) {
            StringBuilder sb = new StringBuilder();
            sb.append("<p><code>command<br>command ? - usage</code></p>");
            sb.append("<table border=\"0\"><tr><td><b>Name</b></td><td><b>Description</b></td></tr>");
            Collection<CommandInfo> cmds = (Collection<CommandInfo>) o;
            for (CommandInfo ci : cmds) {
                String aliases = LangUtils.toString(ci.getAliases(), " (", ",", ")");
                String msg = MessageFormat.format("<tr><td valign=\"top\">{0}{1}</td><td>{2}</td></tr>", ci.getName(), aliases, ci.getDescription());
                sb.append(msg);
            }
            sb.append("</table>");
            return sb.toString();
        } else if (r.getCommandName().equals("guid")) {
            return "GUID is " + r.getResult();
        } else if (r.getCommandName().equals("prop.show")) {
            // prop.show returns a map of name to value; String.valueOf prints a null value as
            // "null".
            Map<String, String> matches = (Map) o;
            Set<String> keySet = matches.keySet();
            StringBuilder b = new StringBuilder();
            for (String name : keySet) {
                b.append(MessageFormat.format("<p><b>{0}</b><br><code>{1}</code></p>\n", HTMLEncoder.encode(name), HTMLEncoder.encode(String.valueOf(matches.get(name)))));
            }
            return b.toString();
        } else if (r.getCommandName().equals("prop.set")) {
            return "<p>The system property has been set. Some system properties require a restart before they are recognized.</p>";
        } else if (r.getResult() != null) {
            return "<pre>" + HTMLEncoder.encode(r.getResult().toString()) + "</pre>";
        } else {
            return getString("Command.result.success");
        }
    }

    private String getCommandTitleHtml(String cmd, String args) {
        StringBuilder b = new StringBuilder();
        // The command goes in bold at the start of the paragraph, and the arguments follow when
        // present.
        b.append(MessageFormat.format("<p><b>{0}</b> ", cmd));
        if (LangUtils.hasValue(args)) {
            b.append(args);
        }
        b.append("</p>");
        return b.toString();
    }
}
