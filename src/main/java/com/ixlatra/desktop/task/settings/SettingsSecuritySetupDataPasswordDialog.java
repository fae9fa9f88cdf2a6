/*
 * Modal dialog that asks for a new private data password and hands it back through getResult once
 * open returns. createControls builds a two-column form with an intro label, a password prompt
 * (minimum length 8, at most 128 characters) and an OK/Cancel bar, and registers the dialog as the
 * form's listener. Modify events enable or disable OK, submit stores the typed password and
 * closes, and cancel stores null and closes. A resize listener grows the dialog when the prompt
 * grows, and main opens the dialog from a small test window and shows the result.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SettingsSecuritySetupDataPasswordDialog extends CPDialog implements FormEvent.Listener {

    public static enum ButtonId {
          OK, CANCEL
    }

    private static int WINDOW_WIDTH = 500;

    private CPGridFormBuilder form;

    private PasswordPrompt privatePassword;

    private SubmitForm submit;

    /**
     * Holds the entered password after a submit and null after a cancel, so callers read it after
     * open and treat an empty or null value as no password.
     */
    private String result;

    public SettingsSecuritySetupDataPasswordDialog(Shell parent) {
        super(parent, null);
        setText(CPText.getString("Settings.Security.PrivateDataPassword.private.title"));
    }

    @Override
    public void createControls(AppComposite app) {
        // Alias used by the anonymous resize listener, where this would refer to the listener
        // instead of the dialog.
        SettingsSecuritySetupDataPasswordDialog dialog = this;

        // Use grid layout to generate labels and controls
        form = new CPGridFormBuilder(app);
        form.layout().columns(2).margin(15, 15);
        form.addListeners(this);

        Label msg = form.createLabel("Settings.Security.PrivateDataPassword.private.intro");
        form.layout(msg).span(2).fill(true, false);

        Label lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.password");
        form.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        if (SystemProperties.isOs(Os.Macintosh)) {
            // On macOS the label also gets a vertical indent of 8 so that it sits lower beside the
            // prompt.
            form.layout(lbl).indent(-1, 8);
        }

        privatePassword = form.createPasswordPrompt();
        privatePassword.setMinimumLength(8);
        privatePassword.setMaxChars(128);
        privatePassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        form.layout(privatePassword).fill(true, false);

        // grow the dialog whenever the password prompt gets larger
        privatePassword.addControlListener(new ControlListener() {
            // The first resize event only records a baseline size; later events are measured
            // against it.
            private Point lastSize = null;
            @Override
            public void controlResized(ControlEvent e) {
                if (lastSize == null) {
                    lastSize = privatePassword.getSize();
                    return;
                }
                Point newSize = privatePassword.getSize();
                // The dialog only grows and never shrinks, e.g. a prompt going from 300x30 to
                // 300x55 grows the dialog by (0, 25); when one axis grows and the other shrinks,
                // the diff carries the negative value for that axis too.
                if (lastSize.x < newSize.x || lastSize.y < newSize.y) {
                    Point diff = new Point(newSize.x - lastSize.x, newSize.y - lastSize.y);
                    lastSize = newSize;
                    // grow the dialog by the difference
                    dialog.grow(diff);
                }
            }

            @Override
            public void controlMoved(ControlEvent e) {
                // ignore
            }
        });

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2);
        submit.addListeners(this);
        // The prompt starts empty, so OK starts disabled until a modify event reports a value.
        submit.setEnabled(isModified());

        layout(true, true); // update layout with children
    }

    @Override
    public Point getDefaultSize() {
        return new Point(WINDOW_WIDTH, -1);
    }

    public String getResult() {
        return result;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Submit is ignored while OK is disabled, so an empty prompt never becomes the result.
        if (!submit.isSubmitEnabled()) {
            return;
        }
        result = privatePassword.getPassword();
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        submit.setEnabled(isModified());
    }

    /**
     * True as soon as the prompt holds any value; this method does not check length against the
     * minimum set on the prompt.
     */
    private boolean isModified() {
        return LangUtils.hasValue(privatePassword.getPassword());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        result = null;
        close();
    }

    /**
     * Standalone harness: a button opens the dialog and a label shows the returned password or the
     * text null.
     */
    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());

        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        final Button b = new Button(app, SWT.BORDER);
        final Label l = new Label(app, SWT.NONE);
        b.setText("Show MessageBox");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsSecuritySetupDataPasswordDialog mb = new SettingsSecuritySetupDataPasswordDialog(app.getShell());
                mb.open();
                if (LangUtils.hasValue(mb.getResult())) {
                    l.setText(mb.getResult());
                } else {
                    l.setText("null");
                }
                app.layout(true, true);
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }

}
