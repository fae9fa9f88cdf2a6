/*
 * Dialog that edits five advanced options of the backup set held by a BackupSetConfigModel:
 * deduplication, compression, encryption, real-time watching and open-file backup. Each
 * ConfigFormField ties one config value to a widget. createControls builds the widgets and loads
 * values through revert, and a submit writes the unlocked values back into the config and closes.
 * The dialog also observes the LicenseModel and closes itself when the model has no set or the
 * license lacks the advanced-settings permission.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldCombo;
import com.renrilin.swt.layout.FormEvent;

import java.util.Collection;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for setting some backup set advanced features.
 */
public class SettingsBackupAdvancedDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(SettingsBackupAdvancedDialog.class.getName());

    private final BackupSetConfigModel model;

    private CPGridFormBuilder form;
    private ConfigFormFieldCombo dataDeDuplicationField;
    private ConfigFormFieldCombo compressionField;
    private ConfigFormFieldCheckbox encryptionField;
    private ConfigFormFieldCheckbox realtimeField;
    private ConfigFormFieldCheckbox backupOpenFilesField;
    private SubmitForm submit;

    public SettingsBackupAdvancedDialog(Shell parent, BackupSetConfigModel model) {
        super(parent, "Settings.Backup.Advanced");
        this.model = model;
    }

    /**
     * Closes the dialog when there is no set and returns null, so every caller must stop on null.
     */
    private BackupSetConfig getConfig() {
        if (model.hasSet()) {
            return model.getSet();
        }
        close();
        return null;
    }

    @Override
    public void createControls(AppComposite app) {
        final BackupSetConfig config = getConfig();
        if (config == null) {
            return;
        }

        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        // Two columns: a label and its control on each row.
        form.layout().columns(2).spacing(8);

        form.createLabel("dataDeDuplication");
        Combo dataDeDuplication = form.createCombo("dataDeDuplication.values");
        // The string array gives, by position, the enum name stored for each combo entry.
        dataDeDuplicationField = new ConfigFormFieldCombo(config.dataDeDuplication, dataDeDuplication, new String[] {
                DataDeDuplication.AUTOMATIC.name(), DataDeDuplication.FULL.name(), DataDeDuplication.MINIMAL.name() });

        form.createLabel("compression");
        Combo compression = form.createCombo("compression.values");
        compressionField = new ConfigFormFieldCombo(config.compression, compression, new String[] {
                Compression.AUTOMATIC.name(), Compression.ON.name(), Compression.OFF.name() });

        form.createLabel("encryption");
        Button encryptionCheckbox = form.createCheckbox();
        encryptionField = new ConfigFormFieldCheckbox(config.encryptionEnabled, encryptionCheckbox);

        form.createLabel("realtime");
        Button realtimeCheckbox = form.createCheckbox();
        realtimeField = new ConfigFormFieldCheckbox(config.watchFiles, realtimeCheckbox);

        form.createLabel("backupOpenFiles");
        Button backupOpenFilesCheckbox = form.createCheckbox();
        backupOpenFilesField = new ConfigFormFieldCheckbox(config.backupOpenFiles, backupOpenFilesCheckbox);

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        // Submit starts enabled only if a field already differs; later modify events keep it in
        // step through handleEvent(ModifyEvent).
        submit.setEnabled(isModified());

        // Loads the current config values into every widget.
        revert();

        // Checks the permission once before observing, so an unauthorized user sees the dialog
        // close straight away.
        LicenseModel lic = LicenseModel.getInstance();
        handleModelUpdate(lic);
        lic.addObserver(this);
    }

    private void revert() {
        dataDeDuplicationField.update(true);
        compressionField.update(true);
        encryptionField.update(true);
        realtimeField.update(true);
        backupOpenFilesField.update(true);
    }

    /**
     * Uses an exception to stop at the first modified field and log its name at trace level. Any
     * other failure also counts as modified, which keeps the submit enabled rather than hiding
     * changes.
     */
    private boolean isModified() {
        try {
            if (dataDeDuplicationField.isModified()) {
                throw new SettingModifiedException("dataDeDuplicationField");
            }
            if (compressionField.isModified()) {
                throw new SettingModifiedException("compressionField");
            }
            if (encryptionField.isModified()) {
                throw new SettingModifiedException("encryptionField");
            }
            if (realtimeField.isModified()) {
                throw new SettingModifiedException("realtimeField");
            }
            if (backupOpenFilesField.isModified()) {
                throw new SettingModifiedException("backupOpenFilesField");
            }
            return false;

        } catch (SettingModifiedException pe) {
            if (log.isTraceEnabled()) {
                log.trace(pe.getName() + " modified");
            }
            return true;
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage());
            }
            return true;
        }
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Submitting with nothing changed just closes the dialog.
        if (!isModified()) {
            close();
            return;
        }

        final BackupSetConfig config = getConfig();
        if (config == null) {
            return;
        }

        // Locked fields are skipped, so values enforced by a lock are never overwritten from the
        // dialog.
        if (!dataDeDuplicationField.isLocked()) {
            config.dataDeDuplication.setValue(dataDeDuplicationField.getValue());
        }
        if (!compressionField.isLocked()) {
            config.compression.setValue(compressionField.getValue());
        }
        if (!encryptionField.isLocked()) {
            config.encryptionEnabled.setValue(encryptionField.getValue());
        }
        if (!realtimeField.isLocked()) {
            config.watchFiles.setValue(realtimeField.getValue());
        }
        if (!backupOpenFilesField.isLocked()) {
            config.backupOpenFiles.setValue(backupOpenFilesField.getValue());
        }

        close();
    }

    public void handleModelUpdate(LicenseModel model) {
        // Notifications can still arrive after the dialog is disposed; they are ignored.
        if (isDisposed()) {
            return;
        }

        boolean allowed = model.isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        if (!allowed) {
            close();
            return;
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent e) {
        // submit is null if createControls returned early or has not run yet.
        if (submit == null) {
            return;
        }
        submit.setEnabled(isModified());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent c) {
        close();
    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        // Resets the submit form before the base dialog shows the errors.
        submit.reset();
        super.showErrors(errors);
    }

}
