/*
 * Serves as the base for settings dialogs that send a changed ServiceConfig to the service. send
 * puts the submit form into its loading state and passes responseProxy, and the reply comes back
 * to receiveMessage. Subclasses must assign submit in createControls before send or a reply can
 * run.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.widgets.Shell;

/**
 * A settings dialog whose OK sends a changed config to the service and closes once the service
 * accepts it, or shows the service's errors.
 */
public abstract class SettingsConfigDialog extends CPDialog implements FormEvent.Listener {

    protected final UIMessageReceiverProxy responseProxy;
    protected SubmitForm submit;

    public SettingsConfigDialog(Shell parent, String id) {
        super(parent, id);
        // Replies to send come back through this proxy, which is built from this dialog and the
        // parent shell's display.
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    protected void send(ServiceConfig sc) {
        submit.setLoading();
        Services.getInstance().updateConfig(sc, responseProxy);
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        // An empty error list means the change was accepted: the config the service returned
        // replaces the model's, then the dialog closes. Otherwise the form leaves its loading
        // state so the user can correct the input and retry.
        if (msg.getErrors().isEmpty()) {
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
            close();
        } else {
            submit.reset();
            showErrors(msg.getErrors());
        }
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }
}
