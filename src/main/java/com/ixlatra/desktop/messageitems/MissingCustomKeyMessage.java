/*
 * Shows a message item that asks the user for a custom security key, with a key field and a save
 * button. createButtonForm builds both widgets, and every handler returns early while they are
 * still null or the item is disposed. Editing enables save only when the key field is non-empty.
 * Submitting asks for confirmation in a dialog, puts the button into its loading state and sends
 * the encoded key to the service with responseProxy as the reply target. The reply reaches
 * receiveMessage, which shows its errors and treats an empty list as success.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SecurityKeyForm;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.task.settings.ConfirmSecurityKeyDialog;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.swt.widgets.Composite;

public class MissingCustomKeyMessage extends MessageItem implements Serializable, IModelObserver, FormEvent.Listener {

    private static final long serialVersionUID = -2409512813044931726L;

    /**
     * Built in the constructor from this item and its display, then passed to sendUseDataPassword
     * so the service's reply can be routed back to this item.
     */
    protected final UIMessageReceiverProxy responseProxy;

    /**
     * Null until createButtonForm runs, which is why each handler checks both fields before using
     * them.
     */
    private SecurityKeyForm securityKey;
    private SubmitForm submit;

    public MissingCustomKeyMessage(Composite parent) {
        super(parent, 0, null);
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public String generateBody() {
        return getString("MissingCustomKey.message");
    }

    @Override
    public String generateTitle() {
        return getString("MissingCustomKey.title");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        GridFormBuilder form = parent.createForm(1, 64);
        form.addListeners(this);
        form.layout().compact();
        parent.layout(form).fill(true, false);

        securityKey = new SecurityKeyForm(form.getComposite(), true);
        // Key-field events are registered through getListener(), while the outer form and the
        // submit form register this item directly through addListeners.
        securityKey.addListener(getListener(), FormEvent.class);
        form.layout(securityKey).fill(true, false);

        submit = new SubmitForm(form.getComposite(), "button.save", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
        // Save starts disabled; a ModifyEvent enables it once the key field holds text.
        submit.setEnabled(false);

        return form;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (submit == null || securityKey == null || isDisposed()) {
            return;
        }

        DataKey privateKey = securityKey.getSecurityKey();
        // A null key shows the invalid-custom-key error on the submit form and sends nothing, so
        // the button never enters its loading state.
        if (privateKey == null) {
            submit.showErrors(Arrays.asList(new CPErrors.Error(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY)));
            return;
        } else {
            final ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(getShell(), SecurityKeyType.CustomKey, privateKey);
            dlg.open();
            // Returning before setLoading matters: a declined confirmation must not leave the
            // button loading with no request pending.
            if (!dlg.isConfirmed()) {
                return;// user canceled
            }
        }

        // The loading state lasts until the reply is passed to showErrors, or until a later edit
        // calls reset.
        submit.setLoading();
        Services.getInstance().sendUseDataPassword(privateKey.encode(), responseProxy);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        if (submit == null || securityKey == null || isDisposed()) {
            return;
        }
        boolean modified = !securityKey.isEmpty();

        // Each edit first clears any earlier error or loading state, then re-derives enablement;
        // for example, deleting the last character leaves the button reset and disabled.
        submit.reset();
        submit.setEnabled(modified);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // We won't get a cancel event - the submit form does not have cancel set
    }

    private void showErrors(Collection<CPErrors.Error> errors) {
        if (submit == null || securityKey == null || isDisposed()) {
            return;
        }

        submit.showErrors(errors);

        // An empty error list counts as success, so the button is disabled and the same key cannot
        // be sent again until the field is edited.
        if (errors.isEmpty()) {
            submit.setEnabled(false);
        }
    }

    /**
     * Guarded because the item may have been disposed, or never built, while the request was
     * pending.
     */
    public void receiveMessage(final UseDataPasswordResponseMessage msg) {
        if (submit == null || securityKey == null || isDisposed()) {
            return;
        }

        showErrors(msg.getErrors());
    }

}
