/*
 * Builds one checkbox for each report switch a subclass returns from getItems, filled from the
 * current service config. On OK the boxes are copied into a clone of that config, which is handed
 * to SettingsConfigDialog.send. The boxes map ties each key to its checkbox, so the submit finds
 * each box by the same keys that getItems returns for the clone.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * Which backup reports are sent to the user, one checkbox per report kind.
 * OK sends the change to the service.
 */
public abstract class SettingsBackupReportsDialog extends SettingsConfigDialog {

    private final Map<String, Button> boxes = new LinkedHashMap<String, Button>();

    public SettingsBackupReportsDialog(Shell parent, String id) {
        super(parent, id);
    }

    /** The report switches by checkbox key, made with items(). */
    protected abstract Map<String, ConfigItem<Boolean>> getItems(ServiceBackupConfig sbc);

    /**
     * The keys are fixed and kept in insertion order, so the boxes appear as warning, severe,
     * backupStatus, and the same keys find the boxes again on submit.
     */
    protected static Map<String, ConfigItem<Boolean>> items(ConfigItem<Boolean> warning, ConfigItem<Boolean> severe,
            ConfigItem<Boolean> backupStatus) {
        Map<String, ConfigItem<Boolean>> items = new LinkedHashMap<String, ConfigItem<Boolean>>();
        items.put("warning", warning);
        items.put("severe", severe);
        items.put("backupStatus", backupStatus);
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
            // A locked switch shows its value but cannot be changed.
            box.setEnabled(!e.getValue().isLocked());
            boxes.put(e.getKey(), box);
        }
        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        form.layout(submit).fill(true, false);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // The clone is edited, not the live config; the model changes only when the service's
        // reply reaches receiveMessage.
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        for (Map.Entry<String, ConfigItem<Boolean>> e : getItems(sc.serviceBackup).entrySet()) {
            // A locked switch keeps the value already in the clone.
            if (!e.getValue().isLocked()) {
                e.getValue().setValue(boxes.get(e.getKey()).getSelection());
            }
        }
        send(sc);
    }
}
