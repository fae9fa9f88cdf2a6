/*
 * Asks for the current private data password and a new one, and sends both to the service as a
 * ChangeDataPasswordRequestMessage. The OK button is enabled only while both fields contain text.
 * The reply comes back through a UIMessageReceiverProxy built on the parent shell's display.
 * receiveMessage then either closes the dialog or shows the returned errors in the submit row.
 * main opens a small test window with one button that shows the dialog.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ChangeDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsSecurityChangeDataPasswordDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

	/**
	 * Handles service replies for this dialog. It is created with the parent's display so that
	 * replies are routed back to receiveMessage.
	 */
	protected final UIMessageReceiverProxy responseProxy;

	private CPGridFormBuilder form;
	private Text currentPassword;
	private PasswordPrompt newPassword;
	private SubmitForm submit;

	public SettingsSecurityChangeDataPasswordDialog(Shell parent) {
		super(parent, null);
		this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
		setText(CPText.getString("Settings.Security.ChangePrivateDataPassword.title")); //$NON-NLS-1$
	}

	@Override
	public void createControls(AppComposite view) {
		// Each row holds a label and its input, so the submit row and the spacer span both
		// columns.
		final int COLUMNS = 2;
		Label lbl;

		form = new CPGridFormBuilder(view);

		form.addListeners(this);

		// create form

		form.layout().columns(COLUMNS);

		form.createLabel("Settings.Security.ChangePrivateDataPassword.currentPassword");
		currentPassword = form.createPasswordInput();
		form.layout(currentPassword).size(135, -1);
		new TextFilter(currentPassword).setMaxChars(128);

		lbl = form.createLabel("Settings.Security.ChangePrivateDataPassword.newPassword");
		form.layout(lbl).align(SWT.LEFT, SWT.TOP).indent(5, 0);
		newPassword = form.createPasswordPrompt();
		form.layout(newPassword).size(250, -1);
		// The new password must be between 8 and 128 characters, the same upper limit as the
		// current password field.
		newPassword.setMinimumLength(8);
		newPassword.setMaxChars(128);
		newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
		newPassword.clear();

		// skip row for spacing.
		lbl = form.skip();
		form.layout(lbl).span(2);

		// ok button
		submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
		form.layout(submit).span(COLUMNS).fill(true, false);
		submit.addListeners(this);

		layout(true, true);

	}

	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {
		// Submit is ignored unless both fields contain text. This also covers submit events raised
		// while the button is disabled.
		if (!isModified()) {
			return;
		}
		submit.setLoading();
		// Both the current and the new password are sent as entered.
		String cp = currentPassword.getText();
		ChangeDataPasswordRequestMessage msg = new ChangeDataPasswordRequestMessage(cp, newPassword.getPassword());
		Services.getInstance().sendRequest(msg, responseProxy);
	}

	@Override
	public void handleEvent(FormEvent.ModifyEvent event) {
		// Form listeners are attached before the submit row is built, so modify events can arrive
		// while submit is still null.
		if (submit == null) {
			return;
		}
		boolean modified = isModified();
		submit.setEnabled(modified);
		if (modified) {
			submit.reset();
		}
	}

	@Override
	public void handleEvent(FormEvent.CancelEvent event) {
		close();
	}

	public void receiveMessage(SimpleResponseMessage msg) {
		// The proxy can deliver other simple responses, so only the change-data-password reply is
		// handled here.
		if (!msg.getMessageId().equals(SimpleRequestMessage.MessageId.CHANGE_DATA_PASSWORD)) {
			return;
		}
		if (msg.isSuccess()) {
			close();
		} else {
			submit.showErrors(msg.getErrors());
		}
	}

	/**
	 * Nothing is compared with stored values here. "Modified" only means both fields are
	 * non-empty.
	 */
	public boolean isModified() {
		boolean modified;
		modified =
				LangUtils.hasValue(currentPassword.getText()) //
						&& LangUtils.hasValue(newPassword.getPassword());
		return modified;
	}

	public static void main(String[] args) {
		// Fonts and the text instance are loaded first so the dialog's labels and password prompt
		// can be built outside the full application.
		CPFont.loadFonts(Display.getDefault(), new Properties());
		com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

		Button b;
		final AppComposite app = AppComposite.createApp();
		b = new Button(app, SWT.PUSH);
		b.setText("Open");
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SettingsSecurityChangeDataPasswordDialog dlg = new SettingsSecurityChangeDataPasswordDialog(app.getShell());
				dlg.open();
			}
		});
		app.getShell().setSize(400, 300);
		app.run();
	}

}
