/*
 * Decides whether a change of security key type or custom key needs explicit user confirmation.
 * When it does, a modal dialog lists warning checkboxes, and all of them must be ticked before OK
 * is enabled. The constructor works out the warnings from four inputs: the requested type and key,
 * the system's current key type, this computer's stored key checksum and the backup stats of
 * destination computers. open either shows the dialog or marks the change confirmed at once, and
 * callers read the outcome through isConfirmed. OK and Cancel events record the result and close
 * the dialog.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.crypto.MD5Value;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfirmSecurityKeyDialog extends CPDialog implements FormEvent.Listener {

	/**
	 * True only for a custom key that also changes the key type; it adds two checkbox rows.
	 */
	private final boolean allArchivesDeleted;
	/**
	 * True only when a custom key replaces a different custom key without a type change and some
	 * destination computer may hold backed-up files.
	 */
	private final boolean thisComputersArchivesDeleted;
	private final boolean privatePassword;
    private final boolean customKey;
    /**
     * True whenever the requested type differs from the system's current type; on its own it is
     * enough for the dialog to show.
     */
    private final boolean upgrade;

	private GridFormBuilder form;
	private Button allArchivesDeletedButton;
	private Button visitAllMachinesButton;
	private Button thisComputersArchivesDeletedButton;
	private Button forgetPasswordButton;
	private Button loseSecurityKeyButton;
	private Button downgradeButton;
	private SubmitForm submit;
	/**
	 * Stays false until OK is submitted or open accepts without showing anything.
	 */
	private boolean confirmed;

    public ConfirmSecurityKeyDialog(Shell parent, SecurityKeyType type, DataKey key) {
        super(parent, "Settings.Security.ConfirmKeyChange", SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);

        privatePassword = type.equals(SecurityKeyType.PrivatePassword);
        customKey = type.equals(SecurityKeyType.CustomKey);

        assert !customKey || (key != null) : "If CustomKey then we must provide PrivateKey.";

        MD5Value checksum = SocialNetworkModel.getInstance().getMyComputer().getPrivateKeyChecksum();
        SecurityKeyType currentType = AppModel.getInstance().getSystem().getSecurityKeyType();
        // A custom key counts as changing when this computer has no stored checksum or the new
        // key's checksum differs; for any other type it is never changing, so the scan below is
        // skipped.
        boolean keyChanging = (customKey && ((checksum == null) || (!checksum.equals(key.getChecksum()))));

        BackupSetsConfigMap sets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
        boolean archiveExists = false;
        if (keyChanging) {
            // Works on a cloned list of computers and looks only at those the backup sets name as
            // destinations.
            List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
            for (ComputerModel cm : computers) {
                if (sets.isDestination(cm.getGuid())) {
                    BackupClientStatsModel stats = BackupStatsCollection.getInstance().getTargetBackupStats(cm.getGuid());
                    // A destination with no stats counts as holding archives, as does any with at
                    // least one file backed up; one such computer is enough to set the flag.
                    archiveExists = archiveExists || (stats == null) || (stats.getNumFilesBackedUp() > 0);
                }
            }
        }
        upgrade = !type.equals(currentType);
		allArchivesDeleted = (customKey && upgrade);
		// Excludes the upgrade case because allArchivesDeleted already covers a custom key with a
		// type change.
		thisComputersArchivesDeleted = (keyChanging && archiveExists && customKey && !upgrade);
	}

    @Override
	public Point getDefaultSize() {
		// A height of -1 equals SWT.DEFAULT, so the height follows the content at a fixed width of
		// 400.
		return new Point(400, -1);
	}

    @Override
	public void open() {
		// allArchivesDeleted implies upgrade, so the dialog shows exactly when the type changes or
		// thisComputersArchivesDeleted holds; otherwise nothing is shown and the change counts as
		// confirmed.
		if (allArchivesDeleted || thisComputersArchivesDeleted || upgrade) {
			super.open();
		} else {
		    // Just accept!
			confirmed = true;
		}
	}

    @Override
	public void createControls(AppComposite app) {
		this.form = new CPGridFormBuilder(app);
		this.form.layout().columns(2).spacing(15).margin(15, 15, 15, 15);
		this.form.addListeners(this);

		// The bold error-coloured heading spans both columns, so each row below it is a checkbox
		// in the first column and its label in the second.
		Label lbl = this.form.createLabel("warning.message.title");
		lbl.setForeground(CPColor.ERROR_TEXT);
		lbl.setFont(CPFont.getBold("font.default"));
		this.form.layout(lbl).span(2);

		// Only rows whose conditions hold are created, and the buttons of the others stay null.
		// For example, a custom key that changes the type gets the allArchivesDeleted,
		// visitAllMachines, customKey and noDowngrade rows, four boxes in all.
		if (allArchivesDeleted) {
			this.allArchivesDeletedButton = createButton();
			createLabel("allArchivesDeleted");
		}
		if (allArchivesDeleted) {
			this.visitAllMachinesButton = createButton();
			createLabel("visitAllMachines");
		}
		if (thisComputersArchivesDeleted) {
			this.thisComputersArchivesDeletedButton = createButton();
			createLabel("thisComputersArchivesDeletedButton");
		}

        if (privatePassword && upgrade) {
            this.forgetPasswordButton = createButton();
            createLabel("privatePassword");
        }
        if (customKey && upgrade) {
            this.loseSecurityKeyButton = createButton();
            createLabel("customKey");
        }
        if (upgrade) {
            this.downgradeButton = createButton();
            createLabel("noDowngrade");
        }

		this.submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
		this.form.layout(this.submit).span(2);
		this.submit.addListeners(this);
		// OK starts disabled; the modify handler enables it once every created box is ticked.
		this.submit.setEnabled(false);

		getParent().layout(true, true);
	}

	private Button createButton() {
		Button b = this.form.createCheckbox();
		// Top-aligned so the box lines up with the top of its label cell rather than its middle.
		this.form.layout(b).align(SWT.DEFAULT, SWT.TOP);
		return b;
	}

	private void createLabel(String name) {
		Label lbl = this.form.createLabel(name);
		this.form.layout(lbl).fill(true, false);
	}

	public boolean isConfirmed() {
		return this.confirmed;
	}

	/**
	 * A null button is a warning that was not shown, so it counts as confirmed and never holds OK
	 * back.
	 */
	private boolean isConfirmed(Button b) {
		if (b != null) {
			return b.getSelection();
		}
		return true;
	}

    @Override
	public void handleEvent(FormEvent.SubmitEvent event) {
		// Records acceptance before closing so isConfirmed reports true afterwards.
		this.confirmed = true;
		close();
	}

    @Override
	public void handleEvent(FormEvent.ModifyEvent event) {
		// ANDs the state of every box; a single unticked box that was shown keeps OK disabled.
		boolean c = true;

		c &= isConfirmed(this.allArchivesDeletedButton);
		c &= isConfirmed(this.visitAllMachinesButton);
		c &= isConfirmed(this.thisComputersArchivesDeletedButton);
		c &= isConfirmed(this.forgetPasswordButton);
		c &= isConfirmed(this.loseSecurityKeyButton);
		c &= isConfirmed(this.downgradeButton);

		this.submit.setEnabled(c);
	}

    @Override
	public void handleEvent(FormEvent.CancelEvent event) {
		// Records refusal before closing so isConfirmed reports false afterwards.
		this.confirmed = false;
		close();
	}

	/**
	 * Manual harness that builds an in-memory model with two computers and sets this computer's
	 * key checksum from archiveKey. It then offers four buttons, each opening the dialog with a
	 * different pairing of current and requested key.
	 */
	public static void main(String[] args) {
	    Text.setInstance(CPText.getTextInstance());

		final AppComposite app = AppComposite.createApp();

		final DataKey archiveKey = new DataKey();
		final AppModel model = new AppModel(); // init with defaults
		User user = new User();
		user.setUserId(2);
		user.setFirstName("Alex");
		user.setUsername("alex@sample.example");
		user.setOrgName("Sample Org");
		user.setOffered(true);
		model.getSocial().getUsers().setMyUser(user);
		model.getSocial().getComputers().setComputers(
		        new Computer( 1L, "Laptop", user.getUserId(), true, false, true, false, false, true),
		        new Computer( 2L, "Desktop", user.getUserId(), false, false, true, false, true, true)
				);
		model.getSocial().getMyComputer().getComputerObject().setDataKeyChecksum(archiveKey.getChecksum());

		Button b = new Button(app, SWT.PUSH);
		b.setText("Private");
		b.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent event) {
		        // Start with original enabled
		        model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, archiveKey);
		        ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.PrivatePassword, archiveKey);
		        dlg.open();
		    }
		});
		b = new Button(app, SWT.PUSH);
		b.setText("Custom (No Delete)");
		b.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent event) {
		        model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, archiveKey);
		        ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, archiveKey);
		        dlg.open();
		    }
		});
		b = new Button(app, SWT.PUSH);
		b.setText("Custom (Delete All)");
		b.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent event) {
		        model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, archiveKey);
		        ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, new DataKey());
		        dlg.open();
		    }
		});
        b = new Button(app, SWT.PUSH);
        b.setText("Custom (Delete This)");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                model.getSystem().setSecurityKey(SecurityKeyType.CustomKey, true, archiveKey);
                ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, new DataKey());
                dlg.open();
            }
        });

		app.getShell().setSize(400, 300);
		app.run();
	}

}
