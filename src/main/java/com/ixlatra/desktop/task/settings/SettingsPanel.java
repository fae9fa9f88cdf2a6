/*
 * Shows the settings screen as five tabs: general, backup, account, security and network, with one
 * shared save row under them. Every field change goes through updateSubmitForm, which asks each
 * tab whether it is modified and enables the save button only if one is. It also warns when a
 * change would lose backup data. Saving validates every tab and lets each tab write into one
 * SettingsSubmitEvent. It then checks scan times, asks the user to confirm a new security key
 * type, and sends the event. Responses are counted and passed to showErrors, which may offer a
 * license transfer and then save again. Config model updates re-enable change tracking and turn a
 * pending save into a success.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SettingsPanel extends TaskPanel implements FormEvent.Listener, ControlChangeListener, SettingsAccountTab.Event.Listener {
	/**
	 * Events the settings screen uses: the event that opens the panel, and the submit event that
	 * carries edited values to listeners.
	 */
	public static interface Event {
		public static class ShowPanelEvent extends TaskEvent {
			private static final long serialVersionUID = -1750743718094612504L;

			public ShowPanelEvent() {
				super(null);
			}
		}

		public static interface Listener {
			public void handleEvent(SettingsSubmitEvent e);
		}

		/**
		 * Collects the values that the tabs change during one save. The config, user and computer
		 * start as null and become non-null only when some tab calls the matching create method. A
		 * listener can therefore use a null getter to tell that no tab touched that object.
		 */
		public static class SettingsSubmitEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = -2131269977101121032L;

			private ServiceConfig config = null;
			private User user = null;
			private Computer computer;
			private String license;
			private boolean confirmed;
			private String currentPasswordHash;
			private String newPassword;
			private SecurityKeyType securityKeyType;
			private String dataPassword;
			private DataKey privateKey;

			/**
			 * The objects passed to the constructor, stored as given. save() passes fresh clones,
			 * so edits made through the create methods do not reach the live model objects before
			 * the event is handled.
			 */
			private final ServiceConfig clonedConfig;
			private final User clonedUser;
			private final Computer clonedComputer;

			private SettingsSubmitEvent(Object source, ServiceConfig config, User user, Computer computer) {
				super(source);
				assert config != null;
				assert user != null;
				assert computer != null;
				clonedConfig = config;
				clonedUser = user;
				clonedComputer = computer;
			}

			public ServiceConfig getConfig() {
				return config;
			}

			/**
			 * Each call after the first returns the same instance, so several tabs can edit one
			 * shared config object.
			 */
			public ServiceConfig createConfig() {
				if (config == null) {
					config = clonedConfig;
				}
				return config;
			}

			public void changePassword(String currentHash, String neww) {
				this.currentPasswordHash = currentHash;
				this.newPassword = neww;
			}

			public User getUser() {
				return user;
			}

			public User createUser() {
				if (user == null) {
					user = clonedUser;
				}
				return user;
			}

			public Computer getComputer() {
				return computer;
			}

			public Computer createComputer() {
				if (computer == null) {
					computer = clonedComputer;
				}
				return computer;
			}

			public void setLicense(String lic) {
				license = lic;
			}

			public String getLicenseKey() {
				return license;
			}

			public boolean isLicenseConfirmed() {
				return confirmed;
			}

			public void setLicenseConfirmed(boolean confirmed) {
				this.confirmed = confirmed;
			}

			public String getCurrentPasswordHash() {
				return currentPasswordHash;
			}

			public String getNewPassword() {
				return newPassword;
			}

			public SecurityKeyType getSecurityKeyType() {
				return securityKeyType;
			}

			/**
			 * Which fields are kept depends on the type. PrivatePassword stores the password and
			 * leaves any earlier private key in place. CustomKey stores the key and clears the
			 * password. Any other type clears both.
			 */
			public void setSecurityKeyType(SecurityKeyType type, String password, DataKey privateKey) {
				assert type != null;
				securityKeyType = type;
				if (securityKeyType.equals(SecurityKeyType.PrivatePassword)) {
					dataPassword = password;
				} else if (securityKeyType.equals(SecurityKeyType.CustomKey)) {
					this.privateKey = privateKey;
					dataPassword = null;
				} else {
					assert false : "Shouldn't be able to downgrade to AccountPassword security.";
					this.privateKey = null;
					dataPassword = null;
				}
			}

			public String getDataPassword() {
				return dataPassword;
			}

			public DataKey getPrivateKey() {
				return privateKey;
			}
		}
	}

	/**
	 * Bounds for day and minute values: days run from 1 up to Integer.MAX_VALUE, and minutes from
	 * 1 to 999.
	 */
	public static interface Validation {
		public static int MIN_DAYS = 1;
		public static int MAX_DAYS = Integer.MAX_VALUE;
		public static int MIN_MINUTES = 1;
		public static int MAX_MINUTES = 999;
	}

	/**
	 * The order of these constants must match the order in which the constructor adds tabs.
	 * selectTab, getTab and setTabText index the tab lists by ordinal, so GENERAL is 0 and NETWORK
	 * is 4.
	 */
	public static enum Tabs {
		GENERAL, BACKUP, ACCOUNT, SECURITY, NETWORK;
	}

	/**
	 * Sets ignoreChanges when the config model updates, so form events raised while tabs refresh
	 * from the new config do not re-run change detection. The panel's own handleModelUpdate clears
	 * the flag again.
	 */
	public class ConfigChangeObserver implements IModelObserver {
		public void handleModelUpdate(ConfigModel model) {
			ignoreChanges = true;
		}
	}

	private final AppModel appModel;
	private final TabFolder tabFolder;
	private final SettingsAccountTab accountTab;
	private final SettingsBackupTab backupTab;
	private final List<ISettingsTab> tabs = new ArrayList<ISettingsTab>();
	private final List<TabItem> tabItems = new ArrayList<TabItem>();
	private final SubmitForm submitForm;
	/**
	 * While true, updateSubmitForm and handleModify do nothing.
	 */
	private boolean ignoreChanges;
	/**
	 * Set only after the user accepts a license transfer. Any later form change clears it, so the
	 * transfer has to be confirmed again.
	 */
	private boolean licenseChangeConfirmed;
	/**
	 * Counts outstanding save responses. save() sets it to zero, incrementResponses raises it and
	 * showErrors lowers it. Errors are shown only once it drops to zero or below.
	 */
	private int responses = 0;
	private final Collection<CPErrors.Error> responseErrors = new ArrayList<CPErrors.Error>();
	private CPFormBuilder form;
	private AppComposite whiteBox;

	public SettingsPanel(Composite parent) {
		super(parent, "Settings", "button_task_settings", false);

		AppTimer.begin(this.getClass().getSimpleName());

		this.appModel = AppModel.getInstance();
		appModel.getConfigModel().addObserver(new ConfigChangeObserver());

		// Create the base form.
		this.form = new CPFormBuilder(this);

		// TabFolder
		this.tabFolder = new TabFolder(this, SWT.TOP);
		// On Solaris and Linux the tab folder background is set to white here. On Windows the
		// white backing is drawn by whitebox() instead.
		if (SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux)) {
			this.tabFolder.setBackground(CPColor._CommonColor.WHITE);
		}

		// Submit
		this.submitForm = form.createSubmitRow("button.save"); //$NON-NLS-1$
		this.submitForm.setShowSuccess(false);
		this.submitForm.addListeners(this);

		// pass to the tabs to populate setting fields
		SettingsGeneralTab basicTab = new SettingsGeneralTab(tabFolder, this);
		// Each tab is added to tabs and its TabItem to tabItems in the same order. The list index
		// therefore equals the TabFolder index, which onShow relies on.
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		String name = getString(basicTab.getId());
		item.setText(name);
		item.setControl(basicTab);
		tabs.add(basicTab);
		tabItems.add(item);

		backupTab = new SettingsBackupTab(tabFolder, this, this.appModel);
		tabs.add(backupTab);
		item = new TabItem(tabFolder, SWT.NONE);
		tabItems.add(item);
		name = getString(backupTab.getId());
		item.setText(name);
		item.setControl(backupTab);

		accountTab = new SettingsAccountTab(tabFolder, this, this.appModel.getSocial().getMyUser(), this.appModel
				.getLicenseModel(), this.appModel.getConfigModel(), this.appModel.getSocial());
		this.accountTab.addListeners(getListener());
		item = new TabItem(tabFolder, SWT.NONE);
		name = getString("Settings.Account"); //$NON-NLS-1$
		item.setText(name);
		item.setControl(accountTab);
		tabs.add(accountTab);
		tabItems.add(item);

		SettingsSecurityTab securityTab = new SettingsSecurityTab(tabFolder, this, appModel);
		item = new TabItem(tabFolder, SWT.NONE);
		name = getString(securityTab.getId());
		item.setText(name);
		item.setControl(securityTab);
		tabs.add(securityTab);
		tabItems.add(item);

		SettingsNetworkTab networkTab = new SettingsNetworkTab(this.tabFolder, this, this.appModel);
		item = new TabItem(tabFolder, SWT.NONE);
		name = getString(networkTab.getId());
		item.setText(name);
		item.setControl(networkTab);
		tabs.add(networkTab);
		tabItems.add(item);

		tabFolder.setSelection(0);

		// white box
		whiteBox = form.createChild("whiteBox", SWT.NONE);
		// Called only once whiteBox exists, because whitebox() skips the call when whiteBox is
		// null.
		whitebox();

		// listen for any config changes
		appModel.getConfigModel().addObserver(this);

		layoutControls();

		// find and handle only the current form's listeners.
		// other ui components have listenres that route thru other methods.
		this.form.addListeners(this);

		AppTimer.end(this.getClass().getSimpleName());
	}

	private void whitebox() {
		if (SystemProperties.isOs(Os.Windows) && whiteBox != null) {
			form.layout(whiteBox).whiteBox(tabFolder, CPColor.BACKGROUND);
		}
	}

	@Override
	public void layoutControls() {
		form.layout().margin(16, 1, 15, CPLayout.SPACING_BUTTONS).spacing(5);
		// The tab folder fills the space above the submit row, and the submit row is pinned to the
		// bottom edge.
		form.layout(tabFolder).leftEdge().topEdge().rightEdge().down(submitForm);

		form.layout(submitForm).leftEdge().rightEdge().bottomEdge();

		layout(true, true);

		System.out.println(submitForm.getSize().y);
	}

	public void selectTab(Tabs tab) {
		tabFolder.setSelection(tab.ordinal());

	}

	public ISettingsTab getTab(Tabs tab) {
		return tabs.get(tab.ordinal());
	}

	/**
	 * Resets every tab to the stored values and drops any license transfer confirmation.
	 */
	public void revert() {
		for (ISettingsTab tab : this.tabs) {
			AppTimer.begin(this.getClass().getSimpleName() + "." + tab.getClass().getSimpleName() + " revert");
			tab.revert();
			AppTimer.end(this.getClass().getSimpleName() + "." + tab.getClass().getSimpleName() + " revert");
		}
		licenseChangeConfirmed = false;
	}

	public void reset() {
		for (ISettingsTab tab : this.tabs) {
			tab.reset();
		}
	}

	/**
	 * Clears the previous status of the submit row, then enables it only when some tab reports a
	 * change. If a tab reports backup data loss, the row shows the data-loss warning in place of
	 * staying silent.
	 */
	private void handleFormChanged() {
		submitForm.reset();
		boolean modified = isModified();
		submitForm.setEnabled(modified);
		if (modified) {
			if (isBackupDataLost()) {
				submitForm.showWarning("warning.dataLost"); //$NON-NLS-1$
			}
		}
	}

	private boolean isBackupDataLost() {
		for (ISettingsTab tab : this.tabs) {
			if (tab.isBackupDataLost()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs after the config model changes. If a save was pending, that is shown as a success.
	 * Change tracking is then resumed and the save button state is recomputed.
	 */
	public void handleModelUpdate(ConfigModel model) {
		if (submitForm.isLoading()) {
			submitForm.showSuccess();
		}
		ignoreChanges = false;
		updateSubmitForm();
		layout(true, true);
	}

	private void save() {
		// clear out any errors we might still be storing
		responses = 0;
		responseErrors.clear();

		Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
		for (ISettingsTab tab : tabs) {
			tab.validate(errors);
		}
		if (!errors.isEmpty()) {
			// Nothing has been sent at this point. showErrors lowers responses from 0 to -1 and
			// reports these errors right away.
			showErrors(errors, null);
			return;
		}

		Event.SettingsSubmitEvent event = null;
		ServiceConfig sc = appModel.getConfigModel().getConfigClone();
		User user = (User) appModel.getSocial().getMyUser().getUserObject().clone();
		Computer computer = (Computer) appModel.getSocial().getMyComputer().getComputerObject().clone();
		event = new Event.SettingsSubmitEvent(this, sc, user, computer);
		event.setLicenseConfirmed(licenseChangeConfirmed);

		for (ISettingsTab tab : tabs) {
			tab.save(event);
		}
		// The scan time check runs only when some tab asked for a config. It stops at the first
		// backup set whose scan time falls outside its run window and interval, and adds a single
		// error. For example, with three sets where the second fails, the third is never checked.
		if (event.getConfig() != null) {
			BackupSetsConfigMap sets = event.getConfig().serviceBackup.backup.backupSets;
			for (BackupSetConfig set : sets.values()) {
				RunWindow window = set.backupRunWindow.getValue();
				String scanTime = set.scanTime.getValue();

				if (!CPRule.isScanTimeWithinBackupSchedule(window, set.scanInterval.getValue(), scanTime)) {
					errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_SCAN_TIME));
					break;
				}
			}
			if (!errors.isEmpty()) {
				showErrors(errors, null);
				return;
			}
		}

		// A changed security key type has to be confirmed by the user first.
		if (event.getSecurityKeyType() != null) {
			ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(getShell(), event.getSecurityKeyType(), event.getPrivateKey());
			dlg.open();
			if (!dlg.isConfirmed()) {
				// Declining the key type change discards the edits in all tabs, not just the
				// security tab.
				revert();
				return;
			}
		}

		// We're good. sendEvent to submit the values.
		submitForm.setLoading();
		sendEvent(event);
	}

	private void updateSubmitForm() {
		if (ignoreChanges) {
			return;
		}
		// Any real edit invalidates a license transfer the user agreed to earlier.
		licenseChangeConfirmed = false;
		handleFormChanged();
	}

	/**
	 * Clears the submit row and asks whether the license should be moved to this computer. OK
	 * marks the transfer as confirmed and saves again, so the new event carries the confirmation.
	 * Cancel reverts only the account tab and leaves the edits in the other tabs.
	 */
	private void showTransferLicensePrompt(boolean userLicense, String name, long cpcArchiveSizeInBytes, int computerCount) {
		submitForm.reset();

		String cpcName = SocialNetworkModel.getInstance().getCpc().getDisplayName();
		MessageBox.ButtonId result = showTransferLicenseDialog(this.getShell(), userLicense, name, cpcName, cpcArchiveSizeInBytes, computerCount);
		if (result == MessageBox.ButtonId.OK) {
			licenseChangeConfirmed = true;
			save();
		} else {
			ISettingsTab tab = getTab(Tabs.ACCOUNT);
			tab.revert();
		}
		layout(true, true);
	}

	/**
	 * Whether the archive size is positive decides the dialog text. For example, a size of 0 gives
	 * the transfer title and the plain fromUser or fromComputer message with no confirmation text.
	 * A size of 1024 gives the warning title, the data-loss message and an extra confirmation text
	 * that the user must acknowledge.
	 */
	public static MessageBox.ButtonId showTransferLicenseDialog(Shell shell, boolean userLicense, String name, String cpcName,
			long cpcArchiveSizeInBytes,
			int computerCount) {
		// Create the MessageBox
		String titleName = cpcArchiveSizeInBytes > 0 ? "warning.message.title" : "Settings.Account.LicenseTransfer.title"; //$NON-NLS-1$ //$NON-NLS-2$
		String msgName;
		if (cpcArchiveSizeInBytes > 0) {
			// backup data loss!
			msgName = userLicense ? "Settings.Account.LicenseTransfer.DataLoss.fromUser"
					: "Settings.Account.LicenseTransfer.DataLoss.fromComputer";
		} else {
			// no data loss
			msgName = userLicense ? "Settings.Account.LicenseTransfer.fromUser" : "Settings.Account.LicenseTransfer.fromComputer";
		}

		String archiveSize = CPFormatter.getFileSizeString(cpcArchiveSizeInBytes);
		String title = CPText.getString(titleName);
		// message arguments: app name, license name, archive size, destination name, computer count
		String msg = CPText.getString(msgName, CPText.getAppName(), name, archiveSize, cpcName, computerCount);
		CPMessageBox mb = new CPMessageBox(shell);
		mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setButtonName(MessageBox.ButtonId.OK,
				"button.transfer"); //$NON-NLS-1$
		if (cpcArchiveSizeInBytes > 0) {
			String confirmName = userLicense ? "Settings.Account.LicenseTransfer.DataLoss.fromUserConfirm"
					: "Settings.Account.LicenseTransfer.DataLoss.fromComputerConfirm";
			String confirm = CPText.getString(confirmName, CPText.getAppName(), name);
			mb.setConfirm(confirm);
		}
		mb.open();
		return mb.getResult();
	}

	public boolean isModified() {
		for (ISettingsTab tab : tabs) {
			if (tab.isModified()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hide() {
		// With unsaved changes and an authorized license, the first hide only shows the save warning
		// and refuses. A second hide while that warning shows discards the changes and hides.
		if (isModified() && LicenseModel.getInstance().isAuthorized()) {
			if (!submitForm.isWarning("save.warning")) { //$NON-NLS-1$
				submitForm.showWarning("save.warning"); //$NON-NLS-1$
				return false;
			}

			revert();
		}
		return true;
	}

	@Override
	public void onShow(IEvent event) {
		layoutControls();

		// Reverting before the panel shows makes every tab display the current stored values,
		// dropping edits left from an earlier visit.
		revert();
		super.onShow(event);

		if (event instanceof ShowSettingsAction) {
			ShowSettingsAction action = (ShowSettingsAction) event;
			selectTab(action.getTab());
		}
		// Only the tab that is selected after any requested switch is made visible here.
		int index = tabFolder.getSelectionIndex();
		ISettingsTab tab = tabs.get(index);
		tab.setVisible(true);
	}

	@Override
	public Class getEventClass() {
		return Event.ShowPanelEvent.class;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		updateSubmitForm();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		updateSubmitForm();

	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// A DateTime change goes straight to handleFormChanged. It skips the ignoreChanges check
		// and does not clear licenseChangeConfirmed.
		if (e.widget instanceof DateTime) {
			handleFormChanged();
		} else {
			updateSubmitForm();
		}
	}

	@Override
	public void handleModify(TypedEvent e) {
		if (ignoreChanges) {
			return;
		}
		updateSubmitForm();
	}

	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {
		// Pressing Enter can raise a submit event while the button is disabled, so the event is
		// checked again here.
		if (submitForm.isSubmitEnabled()) {
			save();
		}
	}

	@Override
	public void handleEvent(FormEvent.ModifyEvent event) {
		updateSubmitForm();
	}

	@Override
	public void handleEvent(FormEvent.CancelEvent event) {
		revert();
	}

	public void addListener(IListener l) {
		super.addListener(l, Event.SettingsSubmitEvent.class);
	}

	public void incrementResponses() {
		responses++;
	}

	/**
	 * Gathers errors from each response and acts only when the last outstanding response arrives.
	 * For example, with responses at 2, the first call lowers it to 1 and returns, and the second
	 * lowers it to 0 and reports both sets of errors. An empty error list means every part
	 * succeeded, so the tabs revert to the newly stored values.
	 */
	public void showErrors(Collection<CPErrors.Error> errors, AccountResponseMessage msg) {
		responseErrors.addAll(errors);
		responses--;

		if (responses > 0) {
			return;
		}

		// show license change dialog in case we have failed due to license unavailable
		if (responseErrors.contains(new CPErrors.Error(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE))) {
			// A license transfer is offered only when license unavailability is the sole error.
			if (responseErrors.size() > 1) {
				// something else has failed as well; don't transfer the license
				responseErrors.remove(new CPErrors.Error(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE));
			} else {
				// The response message supplies the license holder's name, archive size and
				// computer count for the transfer prompt. After the prompt, the result of the
				// transfer decides what happens.
				if (LangUtils.hasValue(msg.getName())) {
					showTransferLicensePrompt(msg.isUserLicense(), msg.getLicenseKeyComputerName(), msg.getCpcArchiveSizeInBytes(), msg
							.getComputerCount());
					return;
				} else {
					// system error
					assert false; // shouldn't happen
					responseErrors.remove(new CPErrors.Error(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE));
				}
			}
		}

		if (responseErrors.isEmpty()) {
			revert();
		}
		updateSubmitForm();
		submitForm.showErrors(responseErrors);
	}

	@Override
	public void handleEvent(SettingsAccountTab.Event.ChangePasswordEvent event) {
		selectTab(Tabs.SECURITY);
	}

	/**
	 * Passes the backup set id to the backup tab, which selects that set.
	 */
	public void selectBackupSet(long backupSetId) {
		backupTab.select(backupSetId);
	}

	public void setTabText(Tabs backup, String tabTitle) {
		TabItem tabItem = tabItems.get(backup.ordinal());
		tabItem.setText(tabTitle);
		// Changing the tab text can change the tab folder's size, so the Windows white backing is
		// redrawn and the layout refreshed.
		whitebox();
		layout(true, true);
	}

}
