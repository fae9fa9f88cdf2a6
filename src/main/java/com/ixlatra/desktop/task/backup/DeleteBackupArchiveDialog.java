/*
 * Modal dialog that shows the details of an archive in conflict and asks whether to keep it or
 * delete it. Keep maps to CONFLICT_RENAME_DST and delete to CONFLICT_OVERWRITE. The chosen option
 * is stored only when OK is submitted, so getResult returns null after cancel. The OK button is
 * enabled only while a radio button is selected and is re-checked on every form modify event. main
 * opens the dialog against sample archive properties for manual testing.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.utils.Time;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DeleteBackupArchiveDialog extends CPDialog implements FormEvent.Listener {

	private final Properties conflictArchive;

	private CPGridFormBuilder form;
	private BackupArchiveDetailsPortlet archiveDetailsPortlet;
	/**
	 * Pairs each radio button with its copy option; getSelection gives the option of the selected
	 * button or null.
	 */
	private final ButtonGroup<Button, CopyJob.Option> conflictButtonGroup = new ButtonGroup<Button, CopyJob.Option>();
	private SubmitForm submit;
	private CopyJob.Option result;

	public DeleteBackupArchiveDialog(Shell parent, String id, final Properties conflictArchive) {
		super(parent, id);
		this.conflictArchive = conflictArchive;
	}

	@Override
	public void createControls(AppComposite view) {
		form = new CPGridFormBuilder(view);
		form.layout().spacing(15);
		form.addListeners(this);

		Label lbl = form.createLabel("message");
		form.layout(lbl).fill(true, false);

		// Details of the archive in conflict
		archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, null, false, false);
		archiveDetailsPortlet.setArchive(conflictArchive);
		form.layout(archiveDetailsPortlet).fill(true, false);

		// User prompt
		lbl = form.createLabel("prompt");
		form.layout(lbl).fill(true, false);

		Button b = form.createRadioButton();
		b.setText(form.getString("keep"));
		conflictButtonGroup.add(b, CopyJob.Option.CONFLICT_RENAME_DST);

		b = form.createRadioButton();
		b.setText(form.getString("delete"));
		conflictButtonGroup.add(b, CopyJob.Option.CONFLICT_OVERWRITE);

		// need this to expand
		lbl = form.skip();
		form.layout(lbl).fill(false, true);

		// Ok / Cancel Submit button
		submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
		form.layout(submit).fill(true, false);
		submit.addListeners(this);

		// OK starts disabled unless a radio button is already selected, so an empty choice cannot
		// be submitted.
		submit.setEnabled(conflictButtonGroup.getSelection() != null);

	}

	@Override
	public Point getDefaultSize() {
		return new Point(500, 350);
	}

	/**
	 * Will be null if dialog is canceled
	 */
	public CopyJob.Option getResult() {
		return result;
	}

	/**
	 * Can only happen when User clicks OK
	 */
	public void handleEvent(FormEvent.SubmitEvent event) {
		// The only place result is set; cancel closes without assigning it, leaving null.
		result = conflictButtonGroup.getSelection();
		close();
	}

	public void handleEvent(FormEvent.ModifyEvent event) {
		// Selecting a radio button raises a modify event through the form listeners, which enables
		// OK.
		submit.setEnabled(conflictButtonGroup.getSelection() != null);
	}

	public void handleEvent(FormEvent.CancelEvent event) {
		close();
	}

	public static void main(String[] args) {
		CPDesktop.setupTestApp();
		AppComposite app = AppComposite.createApp();

		Properties props = new Properties();
		props.setProperty("location", "/backups/51");
		props.setProperty("username", "testuser");
		props.setProperty("email", "test@mail.example");
		props.setProperty("guid", "1234123412341234");
		props.setProperty("size", "12341234");

		// Try setting the last backup for 7 days in the past
		String dateStr = Time.getTimeString(Time.getNowInMillis() - 604800000L);
		props.setProperty("lastBackupTimestamp", dateStr);

		final BackupServerProperties conflictArchive = new BackupServerProperties(props);

		final Button b = new Button(app, SWT.BORDER);
		b.setText("Show Dialog");
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				DeleteBackupArchiveDialog dlg = new DeleteBackupArchiveDialog(app.getShell(), "Backup.MoveConflict", conflictArchive);
				dlg.open();

				CopyJob.Option dlgResult = dlg.getResult();
				// The test button shows the chosen option's name, or "Cancelled" when the result
				// is null.
				b.setText(dlgResult != null ? dlgResult.name() : "Cancelled");
				app.layout(true, true);
			}
		});

		app.getShell().setSize(400, 300);
		app.run();
	}

}
