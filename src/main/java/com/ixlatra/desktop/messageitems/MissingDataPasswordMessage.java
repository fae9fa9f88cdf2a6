/*
 * Shows a message item that asks for the private data password, with a labelled password input and
 * a save button. It does not call the service itself: submitting hands the typed text to listeners
 * as a UseDataPasswordEvent. createButtonForm must run before setFocus or a submit, since both use
 * the widgets without null checks. The outcome comes back through the public showErrors, which
 * clears the input and locks the form on an empty error list. main builds a standalone window that
 * shows only this item.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MissingDataPasswordMessage extends MessageItem implements Serializable, FormEvent.Listener {
    private static final long serialVersionUID = -8342339000806256043L;

    /**
     * Null until createButtonForm; setFocus and the submit handler dereference these without
     * checks, while the modify, cancel and showErrors paths guard against null.
     */
    private Text password;
    private SubmitForm submit;

    public MissingDataPasswordMessage(Composite parent) {
        super(parent, 0, null);
    }

    @Override
    public String generateBody() {
        return getString("MissingPrivateDataPassword.message");
    }

    @Override
    public String generateTitle() {
        return getString("MissingPrivateDataPassword.title");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        GridFormBuilder form = parent.createForm(1, 64);
        form.addListeners(this);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
        parent.layout(form).fill(true, false);

        GridFormBuilder passwordForm = form.createForm(2, 64);
        // The inner form takes the message style's fill colour so the label and the input sit on
        // the item's own background.
        passwordForm.getComposite().setBackground(getMessageItemStyle().getFillColor());
        form.layout(passwordForm).align(16777216, -1);

        passwordForm.createLabel("MissingPrivateDataPassword.passwordLabel");
        password = passwordForm.createPasswordInput(200);
        // Listening on the inner form is what turns typing in the password input into ModifyEvents
        // that toggle the save button.
        passwordForm.addListeners(this);

        submit = new SubmitForm(form.getComposite(), "button.save", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
        // Starts disabled until the password field has a value.
        submit.setEnabled(false);

        return form;
    }

    @Override
    public boolean setFocus() {
        return password.setFocus();
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // The loading state stays until showErrors reports the result back.
        submit.setLoading();
        sendEvent(new UseDataPasswordEvent(this, password.getText()));
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        if (password != null && submit != null) {
            // LangUtils.hasValue decides enablement, so an empty field keeps save disabled.
            submit.setEnabled(LangUtils.hasValue(password.getText()));
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        if (password != null && submit != null) {
            // A cancel sends the password exactly as a submit does.
            submit.setLoading();
            sendEvent(new UseDataPasswordEvent(this, password.getText()));
        }
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        if (submit == null || password == null || isDisposed()) {
            return;
        }

        // The field is cleared on every outcome, so a rejected password has to be retyped.
        SWTUtil.setText(password, "");

        submit.showErrors(errors);

        // An empty list means the password was accepted: both input and button are disabled so
        // nothing more can be sent.
        if (errors.isEmpty()) {
            password.setEnabled(false);
            submit.setEnabled(false);
        }
    }

    @Override
    public void addListener(IListener l) {
        // One call subscribes l to the base events and to UseDataPasswordEvent too, so listeners
        // added this way receive the password.
        super.addListener(l);
        addListener(l, UseDataPasswordEvent.class);
    }

    /**
     * Immutable event that carries the source item and the password text exactly as typed.
     */
    public static class UseDataPasswordEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = -5541287114085791812L;

        private final String password;

        public UseDataPasswordEvent(Object source, String password) {
            super(source);
            this.password = password;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Sets up localized text and fonts before any widget is made, then builds a fixed-size window
     * that holds only this item and runs the SWT event loop until the window closes.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

        final Display display = new Display();
        CPFont.loadFonts(display, new Properties());

        final Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(0);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));
        MessageItem mi = new MissingDataPasswordMessage(shell);

        mi.create();
        new GridLayoutDataBuilder(mi).fill(true, false);

        shell.setSize(600, 300);
        shell.layout(true, true);
        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

}
