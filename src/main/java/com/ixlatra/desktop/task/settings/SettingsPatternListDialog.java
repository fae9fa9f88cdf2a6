/*
 * Edits one pattern list of the backup config, chosen by the subclass through getItem. Text typed
 * into the field is added to the RegExList, and OK stays disabled until the list reports a
 * modification. On submit the list replaces the item's patterns in a config clone that is sent
 * through SettingsConfigDialog.send. getItem is called on both the live config and the clone, so
 * it must return the field of whichever config it is given.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.components.RegExList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.renrilin.config.item.PatternListConfigItem;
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
 * A list of patterns the backup must not use, kept in one pattern list item of the backup config.
 * OK sends the changed list to the service.
 */
public abstract class SettingsPatternListDialog extends SettingsConfigDialog {

    private RegExList patterns;

    public SettingsPatternListDialog(Shell parent, String id) {
        super(parent, id);
    }

    protected abstract PatternListConfigItem getItem(ServiceBackupConfig sbc);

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
                // Only text that LangUtils.hasValue accepts is added; it is trimmed first, and the
                // field is then cleared for the next entry.
                if (LangUtils.hasValue(add.getText())) {
                    patterns.add(add.getText().trim(), false);
                    add.setText("");
                }
            }
        });

        patterns = new RegExList(app);
        form.layout(patterns).fill(true, true).span(2, 1).size(360, 160);
        PatternListConfigItem item = getItem(ConfigModel.getInstance().getConfig().serviceBackup);
        patterns.update(true, item.getValue());
        patterns.setEnabled(!item.isLocked());
        patterns.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // submit is assigned further down, but this listener only runs after the dialog is
                // built; OK follows isModified on every change.
                submit.setEnabled(patterns.isModified());
            }
        });

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        // OK starts disabled because nothing has been changed yet.
        submit.setEnabled(false);
        form.layout(submit).fill(true, false).span(2, 1);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // If nothing changed, or the item is locked in the live config, the dialog closes without
        // contacting the service.
        if (!patterns.isModified() || getItem(ConfigModel.getInstance().getConfig().serviceBackup).isLocked()) {
            close();
            return;
        }
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        // Clearing first makes the list a full replacement rather than an addition to the old
        // patterns.
        getItem(sc.serviceBackup).clear();
        getItem(sc.serviceBackup).addPatterns(patterns.getValue());
        send(sc);
    }
}
