package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.RegExList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The network interfaces (e.g. eth1, a VPN) the backup must not use, as patterns.
 * OK sends the changed list to the service.
 */
public class SettingsNetworkInterfacesDialog extends CPDialog implements FormEvent.Listener {

    private final UIMessageReceiverProxy responseProxy;
    private RegExList patterns;
    private SubmitForm submit;

    public SettingsNetworkInterfacesDialog(Shell parent) {
        super(parent, "Settings.Network.Interfaces");
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public void createControls(AppComposite app) {
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(2).spacing(8);
        form.layout(form.createLabel("description")).fill(true, false).span(2, 1);

        final Text add = form.createTextInput();
        form.layout(add).fill(true, false);
        Button addButton = form.createButton("button.add");
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (LangUtils.hasValue(add.getText())) {
                    patterns.add(add.getText().trim(), false);
                    add.setText("");
                }
            }
        });

        patterns = new RegExList(app);
        form.layout(patterns).fill(true, true).span(2, 1).size(360, 160);
        ServiceConfig sc = ConfigModel.getInstance().getConfig();
        patterns.update(true, sc.serviceBackup.networkInterfacesExcluded.getValue());
        patterns.setEnabled(!sc.serviceBackup.networkInterfacesExcluded.isLocked());
        patterns.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                submit.setEnabled(patterns.isModified());
            }
        });

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        submit.setEnabled(false);
        form.layout(submit).fill(true, false).span(2, 1);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        if (!patterns.isModified()) {
            close();
            return;
        }
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        sc.serviceBackup.networkInterfacesExcluded.clear();
        sc.serviceBackup.networkInterfacesExcluded.addPatterns(patterns.getValue());
        submit.setLoading();
        Services.getInstance().updateConfig(sc, responseProxy);
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        if (msg.getErrors().isEmpty()) {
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
