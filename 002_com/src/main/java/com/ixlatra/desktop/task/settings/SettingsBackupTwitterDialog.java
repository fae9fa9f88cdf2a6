package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * Which backup reports are tweeted: warnings, severe warnings and a regular status report.
 * OK sends the change to the service.
 */
public class SettingsBackupTwitterDialog extends CPDialog implements FormEvent.Listener {

    private final UIMessageReceiverProxy responseProxy;
    private final Map<String, Button> boxes = new LinkedHashMap<String, Button>();
    private SubmitForm submit;

    public SettingsBackupTwitterDialog(Shell parent) {
        super(parent, "Settings.Backup.Twitter");
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    private static Map<String, ConfigItem<Boolean>> getItems(ServiceBackupConfig sbc) {
        Map<String, ConfigItem<Boolean>> items = new LinkedHashMap<String, ConfigItem<Boolean>>();
        items.put("warning", sbc.warningTwitterEnabled);
        items.put("severe", sbc.severeTwitterEnabled);
        items.put("backupStatus", sbc.backupStatusTwitterEnabled);
        return items;
    }

    @Override
    public void createControls(AppComposite app) {
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(1).spacing(8);
        for (Map.Entry<String, ConfigItem<Boolean>> e : getItems(ConfigModel.getInstance().getConfig().serviceBackup).entrySet()) {
            Button box = form.createCheckbox(e.getKey());
            box.setSelection(e.getValue().getValue());
            box.setEnabled(!e.getValue().isLocked());
            boxes.put(e.getKey(), box);
        }
        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        form.layout(submit).fill(true, false);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        for (Map.Entry<String, ConfigItem<Boolean>> e : getItems(sc.serviceBackup).entrySet()) {
            if (!e.getValue().isLocked()) {
                e.getValue().setValue(boxes.get(e.getKey()).getSelection());
            }
        }
        submit.setLoading();
        Services.getInstance().updateConfigWithTweet(sc, getString("statusTweet", CPText.getAppName()), getString("followerTweet", CPText.getAppName()), responseProxy);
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
