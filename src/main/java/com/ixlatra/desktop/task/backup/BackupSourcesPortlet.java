/*
 * Shows the computers that back up to this one as a list of rows, or a set of help links when
 * there are none. The links are invite and backup code for consumer apps, plus attach archive and
 * disable inbound backup for all apps. The portlet observes the social model and this computer's
 * model. Each update goes to buildComputersForm, which filters and sorts the source computers and
 * compares them by GUID with the rows on screen. It rebuilds rows only when the list differs, then
 * calls layoutControls. layoutControls switches between the sources form and the help form and
 * re-lays out the parent panel.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.LayoutData;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class BackupSourcesPortlet extends StyleableGroup implements IModelObserver {

	private static final Logger log = LoggerFactory.getLogger(BackupSourcesPortlet.class.getName());

	/**
	 * Joins the two simple class names, giving "BackupPanel.BackupSourcesPortlet".
	 */
	public final static String ID = BackupPanel.class.getSimpleName() + "." + BackupSourcesPortlet.class.getSimpleName();
	private final AppModel appModel;
	private final SocialNetworkModel social;
	private final DestinationParent parentPanel;

	private final GridFormBuilder form;
	private final GridFormBuilder sourcesForm;
	private final BackupSourcesMenu menu;
	private final ImageButton menuButton;
	private final CPFormBuilder helpForm;

	private final Label attachIcon;
	private final Link attach;
	private final Label iIcon;
	private final Link invite;
	private final Label bcIcon;
	private final Link backupCode;
	private final Label dIcon;
	private final Link disable;

	/**
	 * Rows on screen, in the same sorted order as the list built in buildComputersForm; used both
	 * for change detection and to decide whether the help links or the sources are shown.
	 */
	private final List<BackupSourceLine> computers = new ArrayList<BackupSourceLine>();

	public BackupSourcesPortlet(AppComposite parent, DestinationParent panel, final AppModel app) {
		super(parent, ID, parent.getStyle());
		this.appModel = app;
		this.social = app.getSocial();
		// Social model updates and this computer's updates both arrive through the
		// handleModelUpdate overloads below.
		this.social.addObserver(this);
		this.social.getMyComputer().addObserver(this);
		this.parentPanel = panel;

		setTitleFont(CPFont.PORTLET_TITLE);
		setTitleColor(CPColor.PORTLET_TITLE);
		setBorderColor(CPColor.PORTLET_BORDER);
		setBorderWidth(1);

		// Title
		setTitle(getString("title"));

		// Menu
		this.menu = new BackupSourcesMenu(getShell());
		setMenu(this.menu.getMenu());

		// Form
		CPGridFormBuilder parentForm = new CPGridFormBuilder(this);
		parentForm.layout().compact();

		// Menu button
		menuButton = parentForm.createImageButton(CPImage.getButtonSkin("icon_down"));
		menuButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				BackupSourcesPortlet.this.menu.setVisible(true);
			}
		});
		parentForm.layout(menuButton).align(SWT.RIGHT, SWT.TOP);

		// Form
		form = parentForm.createForm(1);
		parentForm.layout(form).fill(true, true);

		// Computers (child)
		sourcesForm = form.createForm(1);
		// The sources area gets the same context menu as the portlet, so right-clicking a row
		// offers the same items.
		sourcesForm.getComposite().setMenu(getMenu());

		// None (child)
		helpForm = new CPFormBuilder(form.createChild());

		// Invite and backup code exist only for consumer apps; otherwise their fields stay null,
		// and layoutControls and handleModelUpdate test for null before touching them.
		if (appModel.isConsumer()) {

			// invite friend
			iIcon = helpForm.createLabel();
			iIcon.setImage(CPImage.getImage("icon_friend"));
			invite = helpForm.createLink("none");
			invite.setFont(CPFont.DEFAULT);
			invite.setForeground(CPColor.SOFT_BLACK_TEXT);
			invite.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Opens the friend tab of the destinations panel only when the license is a
					// source and that panel exists; otherwise the clicked link's text is opened in
					// a browser.
					final boolean destinationsAvailable = LicenseModel.getInstance().isSource()
							&& MainWindow.getInstance().getDestinationPanel() != null;
					if (destinationsAvailable) {
						ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
					} else {
						ActionManager.run(new LaunchBrowserAction(e.text, true));
					}
				}
			});

			// backup code
			bcIcon = helpForm.createLabel();
			bcIcon.setImage(CPImage.getImage("icon_backup_code"));
			final String code = social.getMyComputer().getBackupCode();
			// With no code the message still gets one argument, an empty string, so its
			// placeholder is filled rather than left unformatted.
			final Object[] objects = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
			backupCode = helpForm.createLink("backupCode", objects);
			backupCode.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The settings general tab is shown first, then the inbound backup dialog is
					// opened over it.
					ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
					ActionManager.run(new ShowSettingsBackupInboundDialogAction());
				}
			});
			backupCode.setFont(CPFont.DEFAULT);
			backupCode.setForeground(CPColor.SOFT_BLACK_TEXT);
		} else {
			iIcon = null;
			invite = null;
			bcIcon = null;
			backupCode = null;
		}

		// attach archive
		attachIcon = helpForm.createLabel();
		attachIcon.setImage(CPImage.getImage("icon_folder_removable_drive"));
		attach = helpForm.createLink("attach");
		attach.setFont(CPFont.DEFAULT);
		attach.setForeground(CPColor.SOFT_BLACK_TEXT);
		attach.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ActionManager.run(new AttachArchiveAction());
			}
		});

		// disable inbound backup
		dIcon = helpForm.createLabel();
		dIcon.setImage(CPImage.getImage("icon_disable"));
		disable = helpForm.createLink("disable");
		disable.setFont(CPFont.DEFAULT);
		disable.setForeground(CPColor.SOFT_BLACK_TEXT);
		disable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ActionManager.run(new ToggleInboundBackupAction());
			}
		});


		// The list is still empty here, so the first layout shows the help links until a model
		// update fills in sources.
		layoutControls();

	}

	@Override
	public void layoutControls() {

		final LayoutData.Margin m = CPLayout.Portlet.MARGINS;
		form.layout().margin(m.left, 0, m.right, 20).spacing(2);

		// Rows are 5 pixels apart on Macintosh and 9 elsewhere.
		final int spacing = SystemProperties.isOs(Os.Macintosh) ? 5 : 9;
		sourcesForm.layout().compact().spacing(spacing);

		form.layout(sourcesForm).fill(true, false).include(false);

		// When any source row exists the menu button is shown and only the sources form is laid
		// out; otherwise only the help form is.
		final boolean sourcesExist = LangUtils.hasElements(computers);

		menuButton.setVisible(sourcesExist);
		form.layout(sourcesForm).include(sourcesExist);
		form.layout(helpForm).include(!sourcesExist).fill(true, false);

		helpForm.layout().compact();
		helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));

		if (!sourcesExist) {
			if (invite != null) {
				// invite
				final boolean showInvite = appModel.isConsumer();
				// Help links form a vertical chain: invite at the top, backup code 8 pixels below
				// it, attach 8 pixels below backup code (or at the top when there is no backup
				// code), and disable 8 pixels below attach.
				helpForm.layout(iIcon).include(showInvite).leftEdge(invite);
				helpForm.layout(invite).include(showInvite).after(iIcon, null).topEdge();
				// backup code
				helpForm.layout(bcIcon).include(true).leftEdge(backupCode);
				helpForm.layout(backupCode).include(true).after(bcIcon, null).top(new FormAttachment(invite, 8, SWT.BOTTOM))
						.rightEdge();
			}

			// attach archive
			helpForm.layout(attachIcon).leftEdge(attach);
			if (backupCode != null) {
				helpForm.layout(attach).after(attachIcon, null).top(new FormAttachment(backupCode, 8, SWT.BOTTOM)).rightEdge();
			} else {
				helpForm.layout(attach).after(attachIcon, null).topEdge();
			}

			// disable inbound backups
			helpForm.layout(dIcon).leftEdge(disable);
			helpForm.layout(disable).after(dIcon, null).top(new FormAttachment(attach, 8, SWT.BOTTOM));

		}

		// Passing true also re-lays out the parent panel, so a change in this portlet's height
		// moves its neighbours.
		layoutView(true);
	}

	/**
	 * Lays out this group and all its descendants, and with panel set also the enclosing panel.
	 */
	public void layoutView(boolean panel) {
		super.layout(true, true);
		if (panel) {
			parentPanel.layout();
		}
	}

	public void handleModelUpdate(SocialNetworkModel model) {
		buildComputersForm();
	}

	public void handleModelUpdate(ComputerModel model) {
		// An update to this computer only refreshes the backup code text; an update to any other
		// computer may change the source list, so it rebuilds.
		if (model.isSelf()) {
			if (backupCode != null) {
				final String code = model.getBackupCode();
				// As in the constructor, the message gets the code, or a single empty argument
				// without one.
				final Object[] objects = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
				final String txt = helpForm.getString("backupCode", objects);
				SWTUtil.setText(backupCode, txt);
				layoutControls();
			}
		} else {
			buildComputersForm();
		}
	}

	public void handleModelUpdate(UserModel model) {
		buildComputersForm();
	}

	/**
	 * Collects the computers that are sources and not this one, and sorts them. The rows are
	 * replaced only if the count or any GUID at the same position differs, and the layout is
	 * refreshed either way.
	 */
	private void buildComputersForm() {
		// Source computers
		final List<ComputerModel> computerList = new ArrayList<ComputerModel>();
		final List<ComputerModel> modelComputerList = social.getComputers().getComputerModelsClone();
		for (ComputerModel cm : modelComputerList) {
			if (cm.isSource() && !cm.isSelf()) {
				computerList.add(cm);
			}
		}
		// Sorting uses ComputerModel's natural order, so the position-by-position comparison below
		// matches lists that hold the same computers.
		Collections.sort(computerList);

		// Are they the same?
		boolean changed = (computers.size() != computerList.size());
		if (!changed) {
			for (int i = 0; !changed && i < computers.size(); i++) {
				final ComputerModel current = computers.get(i).getComputer();
				final ComputerModel proposed = computerList.get(i);
				changed |= (current.getGuid() != proposed.getGuid());
			}
		}

		// Rebuild
		if (changed) {
			log.debug("REBUILD Backup Sources list - " + computers.size());
			// Cleanup existing
			for (BackupSourceLine component : computers) {
				component.getComputer().removeObserver(this);
				if (!component.isDisposed()) {
					component.dispose();
				}
			}
			computers.clear();

			// Render new
			for (ComputerModel cm : computerList) {
				// Child computers get no row and no observer, though they remain in the list used
				// for comparison.
				if (cm.isChild()) {
					continue;
				}
				cm.addObserver(this);

				final BackupSourceLine row = new BackupSourceLine(sourcesForm.getComposite(), parentPanel, cm, true);
				sourcesForm.layout(row).fill(true, false);
				// Events from each row go to this portlet's listener.
				row.addListener(getListener());
				computers.add(row);
			}

		}
		layoutControls();

	}

}
