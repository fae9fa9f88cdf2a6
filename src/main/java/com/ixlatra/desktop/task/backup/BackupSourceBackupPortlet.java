/*
 * Shows one computer's backup state as a bordered portlet with a two-column grid of label and
 * value rows. The rows cover progress and space used, plus the address and connection status when
 * the computer is not a child, followed by a restore button. The panel observes its ComputerModel,
 * and each update rewrites the title and address text. On disposal it stops observing and resets
 * the supplied submit form.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.ShowLocalRestore;
import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("serial")
public class BackupSourceBackupPortlet extends StyleableGroup implements IModelObserver {

	private final ComputerModel computer;
	private final CPGridFormBuilder form;

	private final BackupSourceLine progress;
	private final SpaceUsed spaceUsed;
	private final Text address;
	private final ConnectionStatus connectionStatus;
	private final Button restore;
	private final SubmitForm submitForm;
	private Label progressLabel;

	public BackupSourceBackupPortlet(AppComposite parent, DestinationParent parentPanel, ComputerModel computer,
			SubmitForm submitForm) {
		super(parent, null, SWT.NONE);
		final BackupSourceBackupPortlet self = this;
		this.computer = computer;

		setTitleFont(CPFont.PORTLET_TITLE);
		setTitleColor(CPColor.PORTLET_TITLE);
		setBorderColor(CPColor.PORTLET_BORDER);
		setBorderWidth(1);
		setFillColor(CPColor._CommonColor.WHITE);

		this.form = new CPGridFormBuilder(this);
		// Two columns: each label created by the form is followed by its value widget in the
		// second column.
		form.layout().columns(2);

		this.progressLabel = form.createLabel("BackupPanel.BackupSourcePanel.BackupPortlet.progress");
		this.progress = new BackupSourceLine(this, parentPanel, computer, false);

		form.createLabel("BackupPanel.BackupSourcePanel.BackupPortlet.spaceUsedLabel");
		this.spaceUsed = new SpaceUsed(this, computer, false);

		// Address and connection status exist only for non-child computers; for a child both
		// fields stay null, so later code checks them before use.
		if (!computer.isChild()) {
			form.createLabel("BackupPanel.BackupSourcePanel.BackupPortlet.address");
			this.address = form.createTextInputReadOnly();
		} else {
			this.address = null;
		}

		if (!computer.isChild()) {
			form.createLabel("connection.status");
			this.connectionStatus = new ConnectionStatus(this, computer);
		} else {
			this.connectionStatus = null;
		}

		// Leaves the label column empty so the restore button sits in the value column.
		form.skip();

		restore = form.createButton("button.restoreFiles");
		restore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The restore action is keyed by this computer's guid.
				ActionManager.run(new ShowLocalRestore(self.computer.getGuid()));
			}
		});

		this.submitForm = submitForm;

		// Fills the title and address before the layout data is applied below; registration as an
		// observer happens only afterwards.
		handleModelUpdate(computer);

		form.layout().compact().margin(CPLayout.Portlet.MARGINS).spacing(8);
		// Keeps the progress label at the top of its row instead of centering it beside the
		// progress line.
		form.layout(progressLabel).align(SWT.DEFAULT, SWT.TOP);
		form.layout(progress).fill(true, false);
		form.layout(spaceUsed).fill(true, false);
		if (address != null) {
			form.layout(address).fill(true, false);
		}
		if (connectionStatus != null) {
			form.layout(connectionStatus).fill(true, false);
		}
		layout(true, true);

		computer.addObserver(this);
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				self.computer.removeObserver(self);
			}
		});
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(@SuppressWarnings("unused") DisposeEvent e) {
				// submitForm may be null; when present it is reset as the portlet is disposed.
				if (self.submitForm != null) {
					self.submitForm.reset();
				}
			}

		});
	}

	public ComputerModel getComputer() {
		return computer;
	}

	public void handleModelUpdate(ComputerModel model) {
		// An update from a model whose guid differs from this portlet's computer detaches this
		// portlet from that model and changes nothing. A null model falls through and refreshes
		// from the portlet's own computer.
		if (model != null && model.getGuid() != computer.getGuid()) {
			model.removeObserver(this);
			return;
		}
		// The title text is a localized string formatted with the computer's display name.
		String title = getString("BackupPanel.BackupSourcePanel.BackupPortlet.title", computer.getDisplayName());
		setTitle(title);
		if (address != null) {
			String addr = computer.getDisplayAddress();
			SWTUtil.setText(address, addr);
		}
		layout(true, true);
	}
}
