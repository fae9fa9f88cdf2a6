/*
 * Lets the user switch inbound backup on or off and edit the settings tied to it: the maintenance
 * and block-verify intervals in days, the listen host and port, the inbound run window and the
 * manifest location, plus a read-only backup code with a change button on consumer installs. Each
 * widget is wrapped in a config form field bound to a value of the current ServiceConfig, and
 * every form edit re-runs isModified to enable or disable submit. On submit, the unlocked field
 * values are copied into a config clone, which is sent through Services with the dialog as
 * context. The matching UpdateConfigResponseMessage stores the new config and closes the dialog.
 * Config and computer observers refresh the fields while the dialog is open, and a dispose
 * listener detaches them along with the Services listener.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ResetBackupCodeAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.form.ConfigFormFieldAddress;
import com.ixlatra.desktop.form.ConfigFormFieldLocation;
import com.ixlatra.desktop.form.ConfigFormFieldRunWindow;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextLong;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.form.converter.DisplayDaysNotMillis;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Receives form events from the form builder, the location control and the submit form, and model
 * updates as an IModelObserver. The Services response handlers are reached through the listener
 * from getListener().
 */
public class SettingsBackupInboundDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(SettingsBackupInboundDialog.class.getName());
    
    /**
     * Controls put in this group share one row height through sizeGroupY.
     */
    private static enum ControlGroup {
    	SIZE_GROUP
    }
    
    /**
     * Set when the user confirms switching inbound off while source computers have backup data
     * here. Nothing in this class sets it back to false, so every later modified state shows the
     * data-loss warning.
     */
    private boolean dataLoss = false;

    private CPMigFormBuilder form;
    
    // SUBMIT FORM
    private SubmitForm submit;

    // FORM FIELDS
    private ConfigFormFieldCheckbox inboundEnabledField;
    /**
     * Created only on consumer installs and null otherwise, so every use checks for null.
     */
    private ModelFormFieldText<ComputerModel> backupCodeField;
    private ConfigFormFieldTextLong maintenanceIntervalField;
    private ConfigFormFieldTextLong verifyBlocksIntervalField;
    private ConfigFormFieldAddress listenField;
    private ConfigFormFieldRunWindow inboundRunWindowField;

    private ConfigFormFieldLocation location;

    /**
     * Exists only on consumer installs, like backupCodeField.
     */
    private Button backupCodeResetButton;

    /**
     * Fields that are disabled while inbound backup is off and reset to config values when it is
     * switched off. The checkbox and the backup code are not in this list.
     */
    private List<ConfigFormField<? extends Control, ?>> inboundFields = new ArrayList<ConfigFormField<? extends Control, ?>>();
    
    public SettingsBackupInboundDialog(Shell parent) {
        super(parent, "Settings.Backup.Inbound");
    }

    /**
     * Builds the rows top to bottom, loads the values, applies the enable rules and only then adds
     * the observers, so a model update never reaches a field that has not been created yet.
     */
    @Override
    public void createControls(AppComposite app) {
        // Anonymous listeners below call back through self, because this inside them would mean
        // the listener.
        final SettingsBackupInboundDialog self = this;
        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();
        final ConfigModel conf = ConfigModel.getInstance();
        ServiceConfig sc = conf.getConfig();

        // Removes the Services listener (added for consumers below and on each submit) and both
        // model observers when the dialog goes away.
        app.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                if (self.getListener() != null) {
                    services.removeListener(self.getListener());
                }
                conf.removeObserver(self);
                myComputer.removeObserver(self);
            }
        });
        
        this.form = new CPMigFormBuilder(app, CPMigLayout.createForm().rowContraints(""));
        this.form.addListeners(this);
        
        this.form.createLabel("enabled");
        final Button btn = this.form.createCheckbox();
        btn.setBackground(getBackgroundColor());
        // The checkbox is bound to servicePeer.listenForBackup. Toggling it runs
        // listenForBackupChecked, which may ask for confirmation and then enables or disables the
        // dependent fields.
        this.inboundEnabledField = new ConfigFormFieldCheckbox(sc.servicePeer.listenForBackup, btn);
        btn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                self.listenForBackupChecked();
            }
        });
        this.form.layout(btn).sizeGroupY(ControlGroup.SIZE_GROUP);
        
        boolean consumer = AppModel.getInstance().isConsumer();
        if (consumer) {
        	this.form.createLabel("backupCode");
        	Text friendCodeText = this.form.createTextInputReadOnly();
        	this.form.layout(friendCodeText).size("60px", null);
        	backupCodeField = new ModelFormFieldText<ComputerModel>(myComputer, friendCodeText) {
        		@Override
        		protected String getValueFromModel(ComputerModel model) {
        			return model.getFriendCode();
        		}
        	};
        	
        	backupCodeResetButton = this.form.createButton("button.change");
        	form.layout(backupCodeResetButton).sizeGroupY(ControlGroup.SIZE_GROUP);
        	backupCodeResetButton.addSelectionListener(new SelectionAdapter() {
        	    public void widgetSelected(SelectionEvent e) {
        	        // Shows a wait text and blocks repeat clicks until the reset response handler
        	        // restores the button. The relayout makes room for the longer label.
        	        backupCodeResetButton.setText(CPText.getString("pleaseWait"));
        	        backupCodeResetButton.setEnabled(false);
        	        layout(true, true);        

        	        ActionManager.run(new ResetBackupCodeAction(SettingsBackupInboundDialog.this));
        	    }
        	});
        	// Without this registration the reset response would not reach
        	// handleEvent(ResetBackupCodeResponseMessage).
        	Services.getInstance().addListener(self.getListener(), ResetBackupCodeResponseMessage.class);
        	
            // Lets the code text and the change button share one cell.
            this.form.layout(this.backupCodeField.getControl()).split(2);
        }
        
        this.form.createLabel("maintainBackupFiles");
        Text maintenanceText = this.form.createTextInput();
        // The text accepts whole numbers of 1 or more, while the values compared below are in
        // milliseconds, where 86400000 is one day.
        new TextFilter(maintenanceText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        maintenanceIntervalField = new ConfigFormFieldTextLong(sc.serviceBackup.backup.maintenanceInterval, new DisplayDaysNotMillis(1L), maintenanceText);

        maintenanceText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                long verify = verifyBlocksIntervalField.getValue();
                long maint = maintenanceIntervalField.getValue();
                // An empty or zero maintenance value falls back to the verify value, so the check
                // below then raises verify by one day.
                maint = (maint > 0L) ? maint : verify;

                // keep the verify interval at least one day longer than the maintenance interval
                if (maint >= verify) {
                    // Example: maintenance 7 days and verify 7 days gives verify 8 days (691200000
                    // ms). Maintenance 5 days and verify 10 days leaves verify unchanged.
                    verifyBlocksIntervalField.setValue(maint + 86400000L);
                }
            }
        });
        
        // On macOS the number sits 2px from its days label; other platforms use the standard text
        // spacing.
        String maintenanceTextLabelGap = SystemProperties.isOs(Os.Macintosh) ? "2px" : CPMigLayout.SPACING_TEXT;
        this.form.layout(maintenanceText).split(2).size("45px!", null).sizeGroupY(ControlGroup.SIZE_GROUP).gap(null, maintenanceTextLabelGap, null, null);
        this.form.createLabel("time.days");
        inboundFields.add(maintenanceIntervalField);

        this.form.createLabel("deepMaintainBackupFiles");
        Text verifyBlocksText = this.form.createTextInput();
        new TextFilter(verifyBlocksText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        verifyBlocksIntervalField = new ConfigFormFieldTextLong(sc.serviceBackup.backup.verifyBlocksInterval, new DisplayDaysNotMillis(1L), verifyBlocksText);

        verifyBlocksText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                long maint = maintenanceIntervalField.getValue();
                long verify = verifyBlocksIntervalField.getValue();
                // An empty or zero verify value falls back to the maintenance value, so the check
                // below always fires.
                verify = (verify > 0L) ? verify : maint;

                // keep the maintenance interval at least one day shorter than the verify interval
                if (verify <= maint) {
                    // Example: verify 3 days and maintenance 5 days gives maintenance 2 days.
                    // Verify 1 day gives max(0, 1 day), which is 1 day, because maintenance never
                    // drops below one day.
                    maintenanceIntervalField.setValue(Math.max(verify - 86400000L, 86400000L));
                }
            }
        });
        
        String verifyBlocksTextLabelGap = SystemProperties.isOs(Os.Macintosh) ? "2px" : CPMigLayout.SPACING_TEXT;
        this.form.layout(verifyBlocksText).split(2).size("45px!", null).sizeGroupY(ControlGroup.SIZE_GROUP).gap(null, verifyBlocksTextLabelGap, null, null);
        this.form.createLabel("time.days");
        inboundFields.add(verifyBlocksIntervalField);

        this.form.createLabel("listenAddress");
        Text hostText = this.form.createTextInput(200);
        this.form.layout(hostText).sizeGroupY(ControlGroup.SIZE_GROUP);
        this.form.createLabel("listenPort");
        Text portText = this.form.createTextInput(50);
        this.form.layout(portText).sizeGroupY(ControlGroup.SIZE_GROUP);
        // Only ports from 1 to 65535 are accepted. Host and port together form the single
        // sc.location value.
        new TextFilter(portText).setMinNum(1).setMaxNum(65535);
        listenField = new ConfigFormFieldAddress(sc.location, hostText, portText);
        inboundFields.add(listenField);

        
        Label runWindowLabel = this.form.createLabel("inboundRunWindow");
        // Aligned to the top and indented so the label lines up with the first row of the taller
        // schedule control.
        this.form.layout(runWindowLabel).align("left", "top").gap(null, null, "" + CPLayout.FORM_LABEL_Y_INDENT, null);
        BackupScheduleComposite schedule = new BackupScheduleComposite(this.form, app);
        schedule.setDisableMode(true);
        inboundRunWindowField = new ConfigFormFieldRunWindow(sc.serviceBackup.inboundRunWindow, schedule);
        this.form.layout(schedule).size("100px:pref:400px", null);
        inboundFields.add(inboundRunWindowField);

        Label locationLabel = this.form.createLabel("location");
        Location loc = new Location(app, false);
        loc.addFormListeners(this);
        location = new ConfigFormFieldLocation(sc.serviceBackup.backup.manifestPath, loc);
        this.form.layout(locationLabel).span(2).gap(null, null, "10px", null);
        // The location control spans both columns under its own label and grows horizontally, with
        // a 15px left indent.
        this.form.layout(location.getControl()).size("100px:pref:400px", null).span(2).growx().gap("15px", null, null, null);
        inboundFields.add(location);

        // SPACER LABEL
        Label spacerLabel = this.form.createLabel();
        // Takes up the spare height so the submit buttons stay at the bottom.
        this.form.layout(spacerLabel).growy().span(2);

        // SUBMIT BUTTONS
        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        this.form.layout(submit).span(2).growx();
        submit.addListeners(this);

        // UPDATE THE UI BEFORE CHECKING IF THE BACKUP IS CHECKED
        revert(true);

        // Unless the config locks the setting, the dialog opens with the checkbox checked whatever
        // value is stored. A stored false then shows as a pending change, and handleFormChanged
        // below enables submit for it.
        if (!sc.servicePeer.listenForBackup.isLocked()) {
            inboundEnabledField.setValue(true);
        }
        
        // NOW TRIGGER THE EVENT TO DISABLE THE CONTROLS
        listenForBackupChecked();

        // enables the submit button if the fields already differ from the config
        handleFormChanged();
        myComputer.addObserver(this);
        conf.addObserver(this);        
    }

	/**
	 * Runs when the checkbox changes and once at startup. Switching off while source computers
	 * have manifest data here asks for confirmation first; then the dependent fields are enabled
	 * only if inbound stays on.
	 */
	protected void listenForBackupChecked() {
		boolean inboundBackup = inboundEnabledField.getValue();
		if (!inboundBackup) {
            int count = 0;
            long bytes = 0;
            
            List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers()
                                                              .getComputerModelsClone();
            for (ComputerModel c : computers) {
                // Counts only other computers that are sources; this computer is skipped.
                if (c.isSelf() || !c.isSource()) {
                    continue;
                }
                BackupServerStatsModel stats = BackupStatsCollection.getInstance()
                                                                    .getSourceBackupStats(c.getGuid());
                long used = stats.getManifestSize();
                bytes += used;
                count++;
            }
            // A source with a zero manifest size still adds to count. Example: sizes of 1 GB and 0
            // give count 2 and a 1 GB total, and the prompt mentions both. If every size is 0, no
            // prompt appears.
            if (bytes > 0 && count > 0) {
            	String usedText = CPFormatter.getFileSizeString(bytes);
            	String title = this.form.getString("warning.message.title");
            	String msg = this.form.getString("warning.message", count, usedText);
            	String confirm = getString("Global.confirm");
            	CPMessageBox mb = new CPMessageBox(getShell());
            	mb.setTitle(title)
            	  .setMessage(msg)
            	  .setConfirm(confirm)
            	  .setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
            	mb.open();
            	MessageBox.ButtonId result = mb.getResult();
            	if (result == MessageBox.ButtonId.OK) {
            		this.dataLoss = true;
            	}
            	else {
            		// Cancel puts the checkbox back on. The typed null selects the ModifyEvent
            		// overload, which ignores its argument and only refreshes the submit state.
            		inboundEnabledField.setValue(true);
            		FormEvent.ModifyEvent evt = null;
    				handleEvent(evt);
            	}
            }
		}
		// Read again because the prompt may have re-checked the box.
		inboundBackup = inboundEnabledField.getValue();
		if (!inboundBackup) {
		    // Turning inbound off discards edits to the dependent fields but keeps the unchecked
		    // box.
		    revert(false);
		}
		for (ConfigFormField<?, ?> field : inboundFields) {
			Control[] controls = field.getControls();
			for (Control c : controls) {
				// A field stays disabled while the config locks it, even with inbound on.
				c.setEnabled(inboundBackup && !field.isLocked());
			}
		}
	}
	
    /**
     * Reloads fields from the config, and includes the checkbox only when all is true. The submit
     * state is refreshed afterwards.
     */
    private void revert(boolean all) {
        if ( all ) inboundEnabledField.update(true);
        if ( backupCodeField != null ) backupCodeField.update(true);
        listenField.update(true);
        maintenanceIntervalField.update(true);
        verifyBlocksIntervalField.update(true);
        location.update(true);
        inboundRunWindowField.update(true);
        handleFormChanged();
    }

    private void handleFormChanged() {
        // Form listeners are attached before submit is built, so events that fire during
        // construction arrive while submit is still null.
        if (submit == null) {
            return;
        }

        boolean modified = isModified();
        submit.setEnabled(modified);
        if (modified) {
        	if (this.dataLoss) {
        		submit.showWarning("warning.dataLost");
        	}
        	else {
        		submit.reset();
        	}
        }
    }

    /**
     * Any modified field throws and ends the checks; the catch logs its name and returns true. Any
     * other failure also counts as modified. The backup code is not compared, since it is not
     * saved here.
     */
    private boolean isModified() {
        try {

            if (inboundEnabledField.isModified()) {
                throw new SettingModifiedException("inboundEnabledField");
            }
            if (maintenanceIntervalField.isModified()) {
                throw new SettingModifiedException("maintenanceIntervalField");
            }
            if (verifyBlocksIntervalField.isModified()) {
                throw new SettingModifiedException("verifyBlocksIntervalField");
            }
            if (listenField.isModified()) {
                throw new SettingModifiedException("listenField");
            }
            if ( inboundRunWindowField.isModified() ) {
				throw new SettingModifiedException("inboundRunWindowField");
			}
            if (location.isModified()) {
                throw new SettingModifiedException("manifestPath");
            }
            return false;
        } catch (SettingModifiedException ex) {
            if (log.isTraceEnabled()) {
                log.trace(ex.getName() + " modified");
            }
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage());
            }
        }
        return true;
    }

    /**
     * Refreshes the config-bound fields. The backup code is refreshed by the ComputerModel
     * overload instead.
     */
    public void handleModelUpdate(ConfigModel model) {
        inboundEnabledField.update(false);
        maintenanceIntervalField.update(false);
        verifyBlocksIntervalField.update(false);
        listenField.update(false);
        location.update(false);
        inboundRunWindowField.update(false);
        layout(true, true);
    }
    
    public void handleModelUpdate(ComputerModel model) {
    	if (this.backupCodeField != null) {
    		this.backupCodeField.update(false);
    	}
        layout(true, true);
    }

    public void handleEvent(UpdateConfigResponseMessage msg) {
        Object requestor = msg.getContext();

        // Services delivers every config response to this listener, so responses to other
        // requesters are ignored.
        if (requestor != this) {
            return;
        }

        if (msg.isSuccess()) {
            // The model's config is replaced only after the service accepts the update; on failure
            // the errors show in the submit area and the dialog stays open.
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
            close();
        } else {
            submit.showErrors(msg.getErrors());
        }
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // Ignores submits while the submit button is disabled.
        if (!submit.isSubmitEnabled()) {
            return;
        }

        if (!isModified()) {
            close();
        } else {
            // Edits go into the clone; the model itself changes only in the response handler.
            ServiceConfig sc = ConfigModel.getInstance().getConfigClone();

            // Locked fields are skipped, so their config values are sent unchanged.
            if (!inboundEnabledField.isLocked()) {
                sc.servicePeer.listenForBackup.setValue(inboundEnabledField.getValue());
            }
            if (!maintenanceIntervalField.isLocked()) {
                sc.serviceBackup.backup.maintenanceInterval.setValue(maintenanceIntervalField.getValue());
            }
            if (!verifyBlocksIntervalField.isLocked()) {
                sc.serviceBackup.backup.verifyBlocksInterval.setValue(verifyBlocksIntervalField.getValue());
            }
            if (!listenField.isLocked()) {
                sc.location.setValue(listenField.getValue());
            }
            if (!inboundRunWindowField.isLocked()) {
                sc.serviceBackup.inboundRunWindow.setValue(inboundRunWindowField.getValue());
            }
            if (!location.isLocked()) {
                String path = location.getValue();
                sc.serviceBackup.backup.manifestPath.setValue(path);
            }
            submit.setLoading();

            Services services = Services.getInstance();
            // Registered before the request is sent so the response cannot be missed. Passing this
            // as context is what the response handler matches on.
            services.addListener(getListener(), UpdateConfigResponseMessage.class);
            services.updateConfig(sc, this);
        }
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }
    
    public void handleEvent(ResetBackupCodeResponseMessage msg) {
        Object requestor = msg.getContext();

        // Only responses to this dialog's own reset request are handled. On success or failure the
        // button goes back to its normal label and is enabled again.
        if (requestor == this) {
            if ( !msg.isSuccess() ) {
                CPDialog.showErrorsDialog(getShell(), msg.getErrors());
            }
            backupCodeResetButton.setText(CPText.getString("button.change"));
            backupCodeResetButton.setEnabled(true);
            layout(true, true);
        }
    }
}
