/*
 * Builds the Backup settings tab, where the user lists, adds, copies, removes and reorders backup
 * sets and edits the selected set's files, destinations, schedule, scan, versioning, exclusions
 * and advanced options. The tab keeps three views of the sets: originalSets mirrors the loaded
 * configuration, modifiedSets holds the editable copies, and deletedSets holds the ids the user
 * removed, while setIds and setsList show modifiedSets in order. Config updates arrive in
 * handleModelUpdate(ConfigModel), which merges incoming values into both maps without overwriting
 * the user's pending edits. It then rebuilds the list and reselects the current set through
 * handleSetSelection, which loads that set into currentSetModel for the bottom widgets. save
 * copies modifiedSets into the submitted config, while revert and reset discard them.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.form.ConfigFormFieldRunWindow;
import com.ixlatra.desktop.form.ConfigFormFieldSpinner;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.task.backup.DestinationParent;
import com.ixlatra.desktop.task.backup.FilesToBackupComposite;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ConfigFormFieldText;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Registered in the constructor as an observer of the shared config and license models and of its
 * own set model, with a handleModelUpdate overload for each of the three types. Edits stay in
 * modifiedSets until save copies them out, and layoutControls recomputes visibility and enablement
 * from the mode, lock state, license and selected set.
 */
public class SettingsBackupTab extends AppComposite implements ISettingsTab {
    private static final Logger log = LoggerFactory.getLogger(SettingsBackupTab.class.getName());

    /**
     * Fixed width shared by the label column of the bottom form and the set list.
     */
    public static final int LABEL_WIDTH = 150;
    /** should track setsList */
    final List<Long> setIds = new ArrayList<Long>();
    /** removed ids */
    private final Set<Long> deletedSets = new HashSet<Long>();
    /**
     * Contains un-modified original <code>BackupSetConfig</code>s.
     **/
    private BackupSetsConfigMap originalSets = new BackupSetsConfigMap();
    /** Contains modified clones of original <code>BackupSetConfig</code>s. */
    private BackupSetsConfigMap modifiedSets = new BackupSetsConfigMap();
    /**
     * Holds the set shown in the bottom form; validate asserts its set is the very object stored
     * in modifiedSets, so edits made through this model go straight into the modified map.
     */
    private final BackupSetConfigModel currentSetModel = new BackupSetConfigModel();

    /**
     * Receives tab title changes from setMultipleSetsMode and is also added as listener on the
     * forms and portlets.
     */
    private final SettingsPanel settingsPanel;
    // layout:
    // header/list/rightHeader
    private final CPGridFormBuilder form;
    private final GridFormBuilder topForm;
    /**
     * Display names, rebuilt together with setIds in handleModelUpdate, so list index i and setIds
     * index i refer to the same set.
     */
    private final org.eclipse.swt.widgets.List setsList;
    private final CPGridFormBuilder topRightForm;
    private final ConfigFormFieldText nameField;
    /**
     * Bound to the selected set's priority; user edits on its spinner trigger
     * handleAdjustPriority.
     */
    private final ConfigFormFieldSpinner priorityField;
    private final GridFormBuilder buttonForm;
    private final Button createButton;
    private final Button duplicateButton;
    private final Button deleteButton;
    /**
     * Vertical scroller around bottomComposite; resizeLayout keeps its minimum size in step with
     * the content.
     */
    private final ScrolledComposite scrolled;
    private final AppComposite bottomComposite;
    private final GridFormBuilder bottomForm;
    private final CPGridFormBuilder filesForm;
    private final FilesToBackupComposite selectedFilesPortlet;
    private final SettingsBackupDestinationsPortlet destinationsPortlet;
    private final GridFormBuilder bottomButtonForm; // schedule/scan/versioning/exclusions/advanced
    private final Button versioningButton;
    private final Button exclusionsButton;
    private final Button advancedButton;
    /**
     * False shows only the schedule, scan and option rows plus the enable button; true also shows
     * the set list, name, priority, files and destinations. Set by the enable button or by
     * handleModelUpdate when more than one set exists, cleared by reset or by setVisible(false)
     * with fewer than two sets.
     */
    private boolean multipleSetMode = false;
    /**
     * True while the tab pushes values into its own fields, so the priority spinner's modify event
     * does not reorder sets for a change the user did not make.
     */
    private boolean ignoreEvents = false;
    /**
     * Name text at the moment the name field gained focus, used to restore a name the user blanked
     * out.
     */
    private String lastKnownSetName;
    private final DestinationParent destinationParent = new DestinationParent(this);

    private Button enableBackupSetsButton;
    private Label enableBackupSetsLabel;
    private ConfigFormFieldRunWindow scheduleField;
    private SettingsBackupScanFilesComponent scan;
    private StyleableGroup filesPortlet;
    /**
     * Each plus link is shown only when the license lacks the matching permission, as decided in
     * layoutControls.
     */
    private Link enableBackupSetsPlusLink;
    private Link advancedPlusLink;
    private Link backupSetsPlusLink;
    /**
     * Priority of the selected set when it was selected or last reordered; it must be set before
     * handleAdjustPriority runs.
     */
    private Integer priorPty;

    /**
     * Builds the widgets top to bottom and registers observers; no set is loaded here, so the
     * fields stay empty until a config update reaches handleModelUpdate. The top form starts
     * excluded and the enable row included, which is the single-set presentation.
     */
    public SettingsBackupTab(Composite parent, SettingsPanel listener, AppModel appModel) {
	super(parent, "Settings.Backup", SWT.NONE);
	AppTimer.begin(this.getClass().getSimpleName());
	final SettingsBackupTab self = this;
	settingsPanel = listener;
	// observe model updates
	ConfigModel.getInstance().addObserver(this);
	LicenseModel.getInstance().addObserver(this);
	currentSetModel.addObserver(this);
	// Observers are removed on dispose so the shared model singletons stop notifying a disposed
	// tab.
	addDisposeListener(new DisposeListener() {
	    @Override
	    public void widgetDisposed(DisposeEvent event) {
		currentSetModel.removeObserver(self);
		ConfigModel.getInstance().removeObserver(self);
		LicenseModel.getInstance().removeObserver(self);
	    }
	});

	// main
	form = new CPGridFormBuilder(this);
	form.addListeners(listener);
	form.setAutoFlush(true);

	// top (backup sets list, right-hand-side, buttons)
	topForm = form.createForm(2);
	topForm.getComposite().setBackgroundMode(SWT.INHERIT_DEFAULT);
	setsList = topForm.createList();
	// Selecting a list entry loads that set into currentSetModel.
	setsList.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		handleSetSelection();
	    }
	});

	topRightForm = (CPGridFormBuilder) topForm.createForm(2);
	topRightForm.addListeners(listener);
	if (SystemProperties.isOs(Os.Macintosh)) {
	    topForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
	}
	topRightForm.createLabel("name");
	final Text txt = topRightForm.createTextInput();
	nameField = new ConfigFormFieldText(null, txt);
	// Mirrors each keystroke into the selected list item so the list shows the new name at once;
	// with no selection nothing changes.
	txt.addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(ModifyEvent arg0) {
		int index = setsList.getSelectionIndex();
		if (index >= 0) {
		    String name = txt.getText();
		    setsList.setItem(index, name);
		}
	    }
	});
	txt.addFocusListener(new FocusListener() {
	    @Override
	    public void focusLost(FocusEvent arg0) {
		// A blank name is not kept: leaving the field empty restores the name it had when focused,
		// provided that name was not empty as well.
		if (!LangUtils.hasValue(txt.getText()) && LangUtils.hasValue(lastKnownSetName)) {
		    txt.setText(lastKnownSetName);
		}

	    }

	    @Override
	    public void focusGained(FocusEvent arg0) {
		lastKnownSetName = txt.getText();
	    }
	});

	topRightForm.createLabel("priority");
	final Spinner spinner = topRightForm.createSpinner();
	// This is the spinner's starting maximum; handleModelUpdate sets the maximum from the set
	// count.
	spinner.setMaximum(1);
	priorityField = new ConfigFormFieldSpinner(null, spinner);
	// Each spinner change reorders the sets, unless ignoreEvents shows the tab is loading values
	// itself.
	priorityField.getControl().addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(ModifyEvent e) {
		if (!ignoreEvents) {
		    handleAdjustPriority();
		}
	    }
	});

	// BUTTON BAR
	buttonForm = topForm.createForm(4);
	createButton = buttonForm.createButton("button.add");
	createButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		handleAddButtonClicked();
		// The modify event follows the add, after the list has been rebuilt and the new set
		// selected.
		form.sendModifyEvent(createButton);
	    }
	});
	deleteButton = buttonForm.createButton("button.remove");
	deleteButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// Unlike add and copy, no modify event is sent here; removeButtonClicked sends one itself
		// and only when the removal goes ahead.
		removeButtonClicked();
	    }
	});
	duplicateButton = buttonForm.createButton("button.copy");
	duplicateButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		handleCopyButtonClicked();
		form.sendModifyEvent(duplicateButton);
	    }
	});
	// Plus link for the set buttons, shown without the SETS permission.
	backupSetsPlusLink = createPlusLink(buttonForm);

	// BOTTOM
	final Shell shell = parent.getShell(); // parent shell for the dialogs

	// Only vertical scrolling is offered; horizontal expansion makes the content follow the width.
	scrolled = new ScrolledComposite(this, SWT.V_SCROLL);
	bottomComposite = new AppComposite(scrolled, getId(), SWT.NONE);
	scrolled.setContent(bottomComposite);
	if (SystemProperties.isOs(Os.Macintosh)) {
	    scrolled.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
	    bottomComposite.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
	}
	// Any resize of the scroller recomputes the content's minimum size for the new width.
	scrolled.addControlListener(new ControlAdapter() {
	    @Override
	    public void controlResized(ControlEvent event) {
		resizeLayout();
	    }
	});
	scrolled.setExpandVertical(true);
	scrolled.setExpandHorizontal(true);

	bottomForm = new CPGridFormBuilder(bottomComposite);
	bottomForm.setAutoFlush(true);

	// files portlet
	filesPortlet = bottomForm.createStyleableGroup(null);
	filesForm = new CPGridFormBuilder(filesPortlet);
	filesPortlet.setTitleFont(CPFont.PORTLET_TITLE);
	filesPortlet.setTitleColor(CPColor.PORTLET_TITLE);
	filesPortlet.setBorderColor(CPColor.PORTLET_BORDER);
	filesPortlet.setFillColor(CPColor._CommonColor.WHITE);
	filesPortlet.setBorderWidth(1);
	filesPortlet.setTitle(filesPortlet.getString("FilesToBackUp.title"));
	selectedFilesPortlet = new FilesToBackupComposite(filesPortlet, destinationParent, currentSetModel);
	selectedFilesPortlet.addFormListeners(listener);

	// destinations portlet
	destinationsPortlet = new SettingsBackupDestinationsPortlet(bottomComposite, this, currentSetModel);
	destinationsPortlet.addFormListeners(listener);

	// bottom right
	bottomButtonForm = bottomForm.createForm(3, 0);
	bottomButtonForm.addListeners(listener);

	final Label lbl = bottomButtonForm.createLabel("Settings.Backup.Advanced.backupRunWindow");
	bottomButtonForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP).indentY(CPLayout.FORM_LABEL_Y_INDENT)
		.size(LABEL_WIDTH, SWT.DEFAULT);

	// schedule
	final BackupScheduleComposite schedule = new BackupScheduleComposite(bottomButtonForm, this);
	scheduleField = new ConfigFormFieldRunWindow(null, schedule);

	// scan
	final Label lbl1 = bottomButtonForm.createLabel("Settings.Backup.Advanced.scanFileSystem");
	bottomButtonForm.layout(lbl1).size(LABEL_WIDTH, SWT.DEFAULT);
	scan = new SettingsBackupScanFilesComponent(bottomButtonForm.getComposite());
	scan.addFormListener(listener);

	// versioning
	final Label lbl2 = bottomButtonForm.createLabel("versioning");
	bottomButtonForm.layout(lbl2).size(LABEL_WIDTH, SWT.DEFAULT);
	versioningButton = bottomButtonForm.createButton("button.configure");
	versioningButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		if (currentSetModel.hasSet()) {
		    final SettingsBackupVersioningDialog dlg = new SettingsBackupVersioningDialog(shell, currentSetModel);
		    dlg.open();
		    // The dialog is given currentSetModel, whose set is the entry in modifiedSets; the
		    // modify event afterwards tells the form listeners something may have changed.
		    form.sendModifyEvent(SettingsBackupTab.this);
		}
	    }
	});
	bottomButtonForm.skip(); // no plus link

	// exclusions
	final Label lbl3 = bottomButtonForm.createLabel("exclusions");
	bottomButtonForm.layout(lbl3).size(LABEL_WIDTH, SWT.DEFAULT);
	exclusionsButton = bottomButtonForm.createButton("button.configure");
	exclusionsButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		if (currentSetModel.hasSet()) {
		    final SettingsBackupExclusionsDialog dlg = new SettingsBackupExclusionsDialog(shell, currentSetModel);
		    dlg.open();
		    // New exclusions may cover paths that are already selected, so filterPathSet drops
		    // those before the modify event.
		    filterPathSet();
		    form.sendModifyEvent(SettingsBackupTab.this);

		}
	    }
	});
	bottomButtonForm.skip(); // no plus link

	// advanced
	final Label lbl4 = bottomButtonForm.createLabel("advanced");
	bottomButtonForm.layout(lbl4).size(LABEL_WIDTH, SWT.DEFAULT);
	advancedButton = bottomButtonForm.createButton("button.configure");
	advancedButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		if (currentSetModel.hasSet()) {
		    final SettingsBackupAdvancedDialog dlg = new SettingsBackupAdvancedDialog(shell, currentSetModel);
		    dlg.open();
		    form.sendModifyEvent(SettingsBackupTab.this);
		}
	    }
	});
	advancedPlusLink = createPlusLink(bottomButtonForm);

	final Label lbl5 = enableBackupSetsLabel = bottomButtonForm.createLabel("enableSets");
	bottomButtonForm.layout(lbl5).size(LABEL_WIDTH, SWT.DEFAULT);

	enableBackupSetsButton = bottomButtonForm.createButton("button.enable");
	enableBackupSetsButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		if (currentSetModel.hasSet()) {
		    // Switching to multi-set mode needs a loaded set; without one the click does nothing.
		    setMultipleSetsMode(true);
		    layoutControls();
		}
	    }
	});

	enableBackupSetsPlusLink = createPlusLink(bottomButtonForm);

	// Initial layout flags: the list area hidden and the enable row shown, until layoutControls
	// applies the real mode.
	form.layout(topForm).include(false);
	bottomButtonForm.layout(enableBackupSetsButton).include(true);
	bottomButtonForm.layout(enableBackupSetsLabel).include(true);

	AppTimer.end(this.getClass().getSimpleName());
    }

    /**
     * Measures the bottom content at the scroller's current width with free height; using that as
     * the minimum size makes the vertical scrollbar appear once the content is taller than the
     * client area.
     */
    protected void resizeLayout() {
	Rectangle r = scrolled.getClientArea();
	Point p = bottomComposite.computeSize(r.width, SWT.DEFAULT);
	scrolled.setMinSize(p);
    }

    /**
     * Creates a proFeature link whose click opens the link's selection text in a browser through
     * the action manager.
     */
    private Link createPlusLink(GridFormBuilder form) {
	Link plusLink = form.createLink("proFeature");
	plusLink.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		ActionManager.run(new LaunchBrowserAction(e.text, false));
	    }
	});
	return plusLink;
    }

    /**
     * Only records the mode and retitles the tab; callers run layoutControls for the widgets to
     * follow.
     */
    private void setMultipleSetsMode(boolean enable) {
	multipleSetMode = enable;
	String tabTitle = getString("Settings.Backup");
	if (enable) {
	    tabTitle = getString("Settings.BackupSets");
	}
	settingsPanel.setTabText(SettingsPanel.Tabs.BACKUP, tabTitle);

    }

    // remove anything from file selection that sits in the exclusions list.
    protected void filterPathSet() {
	// With no set loaded, or once the widget is disposed, there is nothing to filter.
	if (!currentSetModel.hasSet() || isDisposed()) {
	    // nothing to do
	    return;
	}

	// When the config model returns no rules, no path is removed.
	PathSelectionRules rules = ConfigModel.getInstance().getPathSelectionRules(currentSetModel, null);
	PathSet pathSet = currentSetModel.getPathSet().getValue();
	Collection<Path> paths = pathSet.getAllPaths();
	Iterator<Path> iter = paths.iterator();
	while (iter.hasNext()) {
	    Path path = iter.next();
	    if (rules != null && rules.isExcluded(path)) {
		pathSet.removePath(path);
	    }
	}

	// Notifies observers of the set model so the file portlet can show the trimmed selection.
	currentSetModel.notifyUpdate();
    }

    @Override
    public void layoutControls() {
	// A locked backupSets item hides the enable row and the add/remove/copy bar, whatever the
	// license.
	final boolean backupSetsLocked = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets
		.isLocked();

	// layout forms
	form.layout().margin(15, CPLayout.MARGIN_TOP_TABS, 0, 0);
	topForm.layout().compact().margin(0, 0, 15, 0);
	topRightForm.layout().columns(2).margin(15, 0, 0, 0).spacing(CPLayout.SPACING_TEXT);
	buttonForm.layout().compact().spacing(CPLayout.SPACING_BUTTONS);

	bottomForm.layout().compact().spacing(8).margin(0, 5, 15, 10);
	filesForm.layout().margin(CPLayout.Portlet.MARGINS);

	bottomButtonForm.layout().margin(0, 0).spacing(CPLayout.SPACING_BUTTONS);

	// layout forms
	form.layout(setsList).size(LABEL_WIDTH, 58).fill(false, true);
	form.layout(topForm).fill(true, false);
	form.layout(scrolled).fill(true, true);
	form.layout(bottomButtonForm).fill(true, false);

	topForm.layout(topRightForm).fill(true, false);
	topForm.layout(buttonForm).span(2);

	topRightForm.layout(nameField).fill(true, false);

	bottomForm.layout(filesForm).fill(true, false);
	bottomForm.layout(destinationsPortlet).fill(true, false);

	filesForm.layout(selectedFilesPortlet).fill(true, false);

	bottomButtonForm.layout(scheduleField).span(2);
	bottomButtonForm.layout(scan).span(2).fill(true, false);

	// The list, name and priority area is shown only in multi-set mode.
	form.layout(topForm).include(multipleSetMode);

	// no sets
	bottomButtonForm.layout(enableBackupSetsButton).include(!multipleSetMode && !backupSetsLocked);
	bottomButtonForm.layout(enableBackupSetsLabel).include(!multipleSetMode && !backupSetsLocked);
	bottomButtonForm.layout(enableBackupSetsPlusLink).include(!multipleSetMode && !backupSetsLocked);

	// Files and destinations portlets appear only in multi-set mode.
	bottomForm.layout(filesPortlet).include(multipleSetMode);
	bottomForm.layout(destinationsPortlet).include(multipleSetMode);

	// sets is locked
	topForm.layout(buttonForm).include(!backupSetsLocked);

	// set, plus state
	boolean advancedAllowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
	advancedButton.setEnabled(advancedAllowed);
	advancedPlusLink.setVisible(!advancedAllowed);

	// The default set stays editable without the SETS permission: files, destinations, schedule,
	// versioning and exclusions are enabled when either holds. For example, with no SETS
	// permission and the default set selected, the schedule can still be edited but add and copy
	// stay disabled.
	boolean defaultSet = getBackupSet() != null && getBackupSet().isDefault();
	boolean setsAllowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.SETS);
	enableBackupSetsButton.setEnabled(setsAllowed);

	enableBackupSetsPlusLink.setVisible(!setsAllowed);

	createButton.setEnabled(setsAllowed);
	duplicateButton.setEnabled(setsAllowed);
	// Priority also respects the lock on the bound item.
	priorityField.getControl().setEnabled(setsAllowed && !priorityField.isLocked());

	backupSetsPlusLink.setVisible(!setsAllowed);

	selectedFilesPortlet.setEnabled(setsAllowed || defaultSet);
	destinationsPortlet.setEnabled(setsAllowed || defaultSet);
	scheduleField.getControl().setEnabled((setsAllowed || defaultSet) && !scheduleField.isLocked());
	scheduleField.getControl().wrap(false);

	versioningButton.setEnabled(setsAllowed || defaultSet);
	exclusionsButton.setEnabled(setsAllowed || defaultSet);

	setScanIntervalEnabled();

	// Lays out all descendants, then updates the scroller's minimum size for the new content.
	layout(true, true);
	resizeLayout();
    }

    /**
     * Scan controls are enabled when the selected set's scanInterval is not locked and the set is
     * either the default one or SETS is licensed.
     */
    private void setScanIntervalEnabled() {
	boolean defaultSet = getBackupSet() != null && getBackupSet().isDefault();
	boolean setsAllowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.SETS);
	boolean locked = getBackupSet() != null && getBackupSet().scanInterval.isLocked();
	scan.setEnabled(!locked && (setsAllowed || defaultSet));
    }

    // EVENTS

    protected void handleAddButtonClicked() {
	// The new set is created only in modifiedSets; handleModelUpdate keeps it because its cleanup
	// pass walks originalSets, and rebuilds the list because the count changed, after which select
	// can find the new id.
	log.info("Click 'Add' button.");
	String name = getString("newBackupSetName");
	BackupSetConfig set = modifiedSets.addNewBackupSet(name);
	handleModelUpdate(ConfigModel.getInstance());
	select(set.getId());
	nameField.setFocus();
    }

    /**
     * Select a set, as determined by passing in it's ID.
     * 
     * @param id
     */
    public void select(Long id) {
	// Looks the id up in setIds, selects that row, scrolls it into view and loads the set.
	int index = setIds.indexOf(id);
	assert index >= 0;
	setsList.select(index);
	setsList.showSelection();
	handleSetSelection();
    }

    protected void handleCopyButtonClicked() {
	log.info("Click 'Copy' button.");
	BackupSetConfig base = getBackupSet();
	if (base == null) {
	    assert false;
	    return;
	}
	// The copy's name is built from the nameCopy text with the source set's name, and its content
	// comes from the selected modified set, pending edits included.
	String name = getString("nameCopy", base.name.getValue());
	BackupSetConfig copySet = modifiedSets.addNewCopyOfABackupSet(name, base);
	handleModelUpdate(ConfigModel.getInstance());
	select(copySet.getId());
	nameField.setFocus();
    }

    protected void removeButtonClicked() {
	BackupSetConfig set = getBackupSet();
	if (set == null) {
	    assert false;
	    return;
	}

	log.info("UserClick 'Settings > Backup > Remove' button");
	// The warning is shown only when the config model holds this id and reports the set ready for
	// backup; otherwise the set is removed without a prompt.
	BackupSetConfigModel configSet = ConfigModel.getInstance().getBackupSet(set.getId());
	if ((configSet != null) && configSet.isReadyForBackup()) {
	    String title = form.getString("warning.message.title");
	    String msg = form.getString("removeWarning");
	    String confirm = form.getString("removeWarningConfirm");
	    CPMessageBox mb = new CPMessageBox(getShell());
	    mb.setTitle(title).setMessage(msg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
	    mb.open();
	    MessageBox.ButtonId result = mb.getResult();
	    if (result != MessageBox.ButtonId.OK) {
		log.info("UserClick 'Settings > Backup > Remove > Warning > Cancel' button");
		return;
	    }
	    log.info("UserClick 'Settings > Backup > Remove > Warning > Ok' button - user confirmed remove backup set.");
	}

	log.info("Remove backup set; " + set);
	// Recording the id keeps handleModelUpdate from putting the set back into modifiedSets while
	// the config still holds it, unless the config marks it locked.
	deletedSets.add(set.getId());
	modifiedSets.remove(set.getId());
	handleModelUpdate(ConfigModel.getInstance());
	// After removal, selection falls back to the first set.
	setsList.select(0);
	setsList.showSelection();
	handleSetSelection();
	form.sendModifyEvent(deleteButton);
    }

    /**
     * Needs priorPty from handleSetSelection; it compares the spinner's new value with it to pick
     * the direction of the move.
     */
    protected void handleAdjustPriority() {
	BackupSetConfig me = getBackupSet();
	if (me == null) {
	    return;
	}
	assert priorPty != null;
	// A value lower than the last known one counts as higher priority. For example,
	// priorPty 3 changed to 2 gives higherPty true. handleModelUpdate then rebuilds the list in
	// the new order.
	boolean higherPty = priorPty.intValue() > me.priority.getValue().intValue();
	long myId = me.getId();
	// reorderBackupSets receives only the set id and the direction, not the new number.
	modifiedSets.reorderBackupSets(myId, higherPty);
	handleModelUpdate(ConfigModel.getInstance());
	// priorPty takes the priority as it stands after the reorder, so the next spinner step
	// compares against it.
	priorPty = me.priority.getValue();

    }

    // DECODE

    private static long getScanInterval(BackupSetConfig set) {
	// A missing interval is treated as 1.
	final Long interval = set.scanInterval.getValue();
	return (interval != null) ? interval : 1;
    }

    /**
     * Maps the list selection through setIds to the modified copy; returns null when nothing is
     * selected.
     */
    private BackupSetConfig getBackupSet() {
	final int index = setsList.getSelectionIndex();
	final Long id = (index >= 0) ? setIds.get(index) : null;
	if (id == null) {
	    return null;
	}
	return modifiedSets.get(id);
    }

    // MODEL UPDATES

    public void handleModelUpdate(ConfigModel model) {
	// Nothing happens until the config is loaded and has at least one set.
	if (!model.isLoaded()) {
	    return;
	}
	// A clone of the loaded config's sets, used as the incoming state to merge from.
	final BackupSetsConfigMap sets = model.getConfigClone().serviceBackup.backup.backupSets;
	if (sets.isEmpty()) {
	    return;
	}

	// reconcile all our data structures
	try {
	    // Layout is deferred during the reconciliation and released in finally, where the scroller
	    // is resized too.
	    setLayoutDeferred(true);
	    // Shadows the field; filled from a second clone only when a new set appears, so the entry
	    // added to this.modifiedSets comes from a different clone than the one added to
	    // originalSets, which validate checks.
	    BackupSetsConfigMap modifiedSets = null;

	    // removed orphaned deletedSets
	    for (Iterator<Long> iter = deletedSets.iterator(); iter.hasNext();) {
		Long id = iter.next();
		if (!sets.containsKey(id)) {
		    iter.remove();
		}
	    }

	    // we update modified and original sets individually
	    for (BackupSetConfig set : sets.values()) {
		// a) set was deleted: update original only
		// b) set never existed before in original: add to modified and original
		// c) set already existed in original: update original and modified

		// (a) removed
		if (deletedSets.contains(set.getId()) && !set.isLocked()) {
		    originalSets.add(set);
		    validate();
		    continue;
		}
		// (c) modify a original set
		if (originalSets.containsKey(set.getId())) {
		    updateBackupSet(set);
		    validate();
		}
		// (b) add new
		else {
		    // lazy load a copy for the modified sets
		    if (modifiedSets == null) {
			modifiedSets = model.getConfigClone().serviceBackup.backup.backupSets;
		    }
		    BackupSetConfig newSet = modifiedSets.get(set.getId());
		    this.modifiedSets.add(newSet);
		    // If the current set model shows this id, it is pointed at the new object so that it
		    // still refers into modifiedSets.
		    if (currentSetModel.hasSet() && (currentSetModel.getId() == newSet.getId())) {
			// all updates to the current set model must be done through the set model
			currentSetModel.setSet(newSet, false);
		    }
		    validate();
		}
		// Both the (b) and (c) paths finish by storing the incoming object as the original; (a)
		// stored it before continuing.
		originalSets.add(set);
		validate();

	    } // end for
	      // remove sets from original/modified which don't live in the sets model
	    List<BackupSetConfig> originalSets = this.originalSets.values();
	    for (BackupSetConfig set : originalSets) {
		if (!sets.containsKey(set.getId())) {
		    this.originalSets.remove(set.getId());
		    this.modifiedSets.remove(set.getId());
		}
	    }
	    validate();

	    // at this point our originals/modifieds clones are all updated
	    // Update displayList/nameWidget
	    boolean equal = true;
	    List<BackupSetConfig> modifiedSets1 = this.modifiedSets.values();
	    // The list is rebuilt only when the modified sets differ in count, order or name from the
	    // shown items; otherwise only the current set's fields are refreshed and laid out.
	    if (modifiedSets1.size() == setsList.getItemCount()) {
		for (int i = 0; i < modifiedSets1.size(); i++) {
		    BackupSetConfig backupSetConfig = modifiedSets1.get(i);
		    String name = setsList.getItem(i);
		    if (!LangUtils.equals(backupSetConfig.name.getValue(), name)) {
			equal = false;
			break;
		    }
		}
	    } else {
		equal = false;
	    }
	    if (equal) {
		handleModelUpdate(currentSetModel);
		layoutControls();
		return;
	    }

	    // update the list
	    int size = this.modifiedSets.size();
	    // The spinner maximum follows the number of sets; for example, 3 sets give a maximum of 3.
	    priorityField.getControl().setMaximum(size);
	    priorityField.getControl().setMinimum(1);
	    int index = 0;
	    // Stays 0 when the current set is absent, so the first entry is selected.
	    int reselectIndex = 0;
	    setsList.removeAll();
	    setIds.clear();
	    for (BackupSetConfig set : modifiedSets1) {
		String name = CPText.getString("Settings.Backup.defaultBackupSetName");
		if (set.name.hasValue()) {
		    name = set.name.getValue();
		} else {
		    // we add this name so the model has a name also, for conflict rules
		    set.name.setValue(name);
		}
		setsList.add(name);
		setIds.add(set.getId());
		if (currentSetModel.hasSet() && (set.getId() == currentSetModel.getId())) {
		    reselectIndex = index;
		}
		++index;
	    }
	    if (!setIds.isEmpty()) {
		validate();
		setsList.select(reselectIndex);
		setsList.showSelection();
		handleSetSelection();
		validate();
	    }

	    // update the tab header
	    if ((size > 1) && !multipleSetMode) {
		setMultipleSetsMode(true);
	    }
	    layoutControls();
	} finally {
	    setLayoutDeferred(false);
	    resizeLayout();
	}
    }

    /**
     * Makes the selected row's set current: saves the previous set's widget values, records its
     * priority and loads it into currentSetModel.
     */
    private void handleSetSelection() {
	try {
	    ignoreEvents = true;
	    setLayoutDeferred(true);
	    BackupSetConfig set = getBackupSet();
	    if (set != null) {
		// Reselecting the current set changes nothing; the finally block still resets the flags.
		if (currentSetModel.getId() == set.getId()) {
		    return; // nothing to do
		}
		// save previous config if we need to
		updateSetConfig();
		// priorPty is captured before setSet notifies observers, so handleAdjustPriority has a
		// baseline.
		priorPty = set.priority.getValue();
		currentSetModel.setSet(set, true);
		validate();
		layoutControls();
	    } else {
		// With no set behind the selection, the first row is selected instead.
		assert false;
		setsList.select(0);
		setsList.showSelection();
	    }
	} finally {
	    ignoreEvents = false;
	    setLayoutDeferred(false);
	    resizeLayout();
	}
    }

    /**
     * Copies the schedule and scan widget values into the current set, so they reach it before
     * another set is loaded or the config is saved; a locked schedule or disabled scan control is
     * left alone.
     */
    private void updateSetConfig() {
	if (!currentSetModel.hasSet()) {
	    return;
	}
	BackupSetConfig config = currentSetModel.getSet();

	// schedule
	if (!scheduleField.isLocked()) {
	    config.backupRunWindow.setValue(scheduleField.getValue());
	}

	// scan
	if (scan.isEnabled()) {
	    final long interval = scan.getInterval();
	    config.scanInterval.setValue(interval);
	    final String time = scan.getTime();
	    config.scanTime.setValue(time);
	}
    }

    /**
     * Binds the name, priority and schedule fields and the scan control to the model's set, under
     * ignoreEvents so the spinner does not reorder sets.
     */
    public void handleModelUpdate(BackupSetConfigModel model) {
	try {
	    ignoreEvents = true;
	    validate();
	    if (!model.hasSet()) {
		return;
	    }

	    BackupSetConfig set = model.getSet();
	    // The default set cannot be removed.
	    deleteButton.setEnabled(!model.isDefault());
	    nameField.setModel(set.name);
	    priorityField.setModel(set.priority);
	    scheduleField.setModel(set.backupRunWindow);

	    scan.set(set.getId(), getScanInterval(set), set.scanTime.getValue());
	    setScanIntervalEnabled();
	} finally {
	    ignoreEvents = false;
	}
    }

    /**
     * License changes only affect enablement and plus links, so a relayout is enough.
     */
    public void handleModelUpdate(LicenseModel model) {
	layoutControls();
    }

    // pickup model changes and update original/modified
    private void updateBackupSet(BackupSetConfig set) {
	// Merges every tracked item of the incoming set into the stored original and modified copies,
	// refreshing the name, priority, schedule and scan widgets only when their merge changed the
	// original.
	BackupSetConfig o = originalSets.get(set.getId());
	if (o == null) {
	    assert false;
	    log.warn("Unable to properly update Settings.Backup. Original set missing. id=" + set.getId());
	    return;
	}
	BackupSetConfig m = modifiedSets.get(set.getId());
	if (m == null) {
	    assert false;
	    log.warn("Unable to properly update Settings.Backup. Original set missing. id=" + set.getId());
	    return;
	}

	validate();
	boolean changed = updateConfigItem(o.name, m.name, set.name);
	if (changed) {
	    nameField.update(true);
	}
	changed = updateConfigItem(o.priority, m.priority, set.priority);
	if (changed) {
	    priorityField.update(true);
	}

	changed = updateConfigItem(o.backupRunWindow, m.backupRunWindow, set.backupRunWindow);
	if (changed) {
	    scheduleField.setModel(set.backupRunWindow);
	    scheduleField.update(true);
	}
	updateConfigItem(o.backupOpenFiles, m.backupOpenFiles, set.backupOpenFiles);

	// advanced tab
	updateConfigItem(o.compression, m.compression, set.compression);
	updateConfigItem(o.dataDeDupAutoMaxFileSize, m.dataDeDupAutoMaxFileSize, set.dataDeDupAutoMaxFileSize);
	updateConfigItem(o.dataDeDupAutoMaxFileSizeForWan, m.dataDeDupAutoMaxFileSizeForWan,
		set.dataDeDupAutoMaxFileSizeForWan);
	updateConfigItem(o.dataDeDuplication, m.dataDeDuplication, set.dataDeDuplication);
	updateConfigItem(o.encryptionEnabled, m.encryptionEnabled, set.encryptionEnabled);

	// scan
	changed = updateConfigItem(o.scanInterval, m.scanInterval, set.scanInterval);
	// The bitwise or keeps a change in either scan item, so one refresh covers both.
	changed |= updateConfigItem(o.scanTime, m.scanTime, set.scanTime);
	if (changed) {
	    scan.set(set.getId(), getScanInterval(set), set.scanTime.getValue());
	    setScanIntervalEnabled();
	}

	updateConfigItem(o.watchFiles, m.watchFiles, set.watchFiles);

	// files and exclusions
	updateConfigItem(o.backupPaths.lastModified, m.backupPaths.lastModified, set.backupPaths.lastModified);
	updateConfigItem(o.backupPaths.pathSet, m.backupPaths.pathSet, set.backupPaths.pathSet);
	updateConfigItem(o.backupPaths.userExcludes, m.backupPaths.userExcludes, set.backupPaths.userExcludes);

	// versioning
	updateConfigItem(o.retentionPolicy.lastModified, m.retentionPolicy.lastModified,
		set.retentionPolicy.lastModified);
	updateConfigItem(o.retentionPolicy.backupFrequency, m.retentionPolicy.backupFrequency,
		set.retentionPolicy.backupFrequency);
	updateConfigItem(o.retentionPolicy.keepDeleted, m.retentionPolicy.keepDeleted,
		set.retentionPolicy.keepDeleted);
	updateConfigItem(o.retentionPolicy.keepDeletedMinutes, m.retentionPolicy.keepDeletedMinutes,
		set.retentionPolicy.keepDeletedMinutes);
	updateConfigItem(o.retentionPolicy.versionLastNinetyDaysInterval,
		m.retentionPolicy.versionLastNinetyDaysInterval, set.retentionPolicy.versionLastNinetyDaysInterval);
	updateConfigItem(o.retentionPolicy.versionLastWeekInterval, m.retentionPolicy.versionLastWeekInterval,
		set.retentionPolicy.versionLastWeekInterval);
	updateConfigItem(o.retentionPolicy.versionLastYearInterval, m.retentionPolicy.versionLastYearInterval,
		set.retentionPolicy.versionLastYearInterval);
	updateConfigItem(o.retentionPolicy.versionPrevYearsInterval, m.retentionPolicy.versionPrevYearsInterval,
		set.retentionPolicy.versionPrevYearsInterval);

	// destination list
	if (set.destinations.isLocked() || o.destinations.equals(m.destinations)) {
	    o.destinations.clear();
	    m.destinations.clear();
	    for (DestinationConfig d : set.destinations.values()) {
		o.destinations.add(d);
		m.destinations.add(d);
	    }
	}
    }

    /**
     * Three-way merge of one item. When the incoming item is locked or the user has not edited it
     * (original equals modified), both copies take the incoming value and lock state; otherwise
     * the user's edit is kept. For example original 5, modified 5, incoming 7 gives both 7 and
     * returns true; original 5, modified 6, incoming 7 unlocked changes nothing and returns false.
     */
    private boolean updateConfigItem(ConfigItem original, ConfigItem modified, ConfigItem update) {
	boolean changed = false;
	if (update.isLocked() || original.equals(modified)) {
	    if (!original.equals(update)) {
		changed = true;
		original.setValue(update.getValue());
	    }
	    original.setLocked(update.isLocked());
	    if (!modified.equals(update)) {
		// modified should never impact an update
		modified.setValue(update.getValue());
	    }
	    modified.setLocked(update.isLocked());
	}
	return changed;
    }

    public boolean isBackupDataLost() {
	return false; // TODO: implement
    }

    public void validate(Set<CPErrors.Error> errors) {
    }

    /**
     * Checks through assertions that the current set is the modified entry and not the original;
     * returns quietly when either map lacks the id.
     */
    private void validate() {
	if (!currentSetModel.hasSet()) {
	    return;
	}
	long id = currentSetModel.getId();
	BackupSetConfig current = currentSetModel.getSet();
	BackupSetConfig modified = modifiedSets.get(id);
	BackupSetConfig original = originalSets.get(id);
	if ((modified == null) || (original == null)) {
	    return;
	}
	assert (current == modified) : "Current set must equal modified set.";
	assert (modified != original) : "Modified set must not equal original set.";
    }

    /**
     * Pending widget values for schedule, scan interval and scan time count first, since they
     * reach the set only through updateSetConfig; after that the whole modified map is compared
     * with the originals.
     */
    public boolean isModified() {
	if (currentSetModel.hasSet()) {
	    BackupSetConfig set = currentSetModel.getSet();
	    RunWindow schedule = scheduleField.getValue();
	    if (!schedule.equals(set.backupRunWindow.getValue())) {
		return true;
	    }
	    long interval = scan.getInterval();
	    if (interval != getScanInterval(set)) {
		return true;
	    }
	    String time = scan.getTime();
	    if (!set.scanTime.getValue().equals(time)) {
		return (true);
	    }
	}

	boolean equal = modifiedSets.equals(originalSets);
	return !equal;
    }

    // CONTROL

    public void revert() {
	// Resets the schedule and scan widgets from the current set, then empties all three maps so
	// handleModelUpdate rebuilds originals and modifieds from the config, discarding additions,
	// deletions and edits.
	if (currentSetModel.hasSet()) {
	    BackupSetConfig set = currentSetModel.getSet();
	    scheduleField.update(true);

	    scan.set(set.getId(), getScanInterval(set), set.scanTime.getValue());
	    setScanIntervalEnabled();

	}
	modifiedSets.clear(); // orphan changes
	originalSets.clear();
	deletedSets.clear();
	handleModelUpdate(ConfigModel.getInstance());
	validate();
    }

    public void reset() {
	// remove everything before we layout the sets model
	setsList.removeAll();
	// Unlike revert, nothing is reloaded; the list stays empty until the next config update and
	// the tab returns to single-set mode.
	setIds.clear();
	deletedSets.clear();
	originalSets.clear();
	modifiedSets.clear();
	setMultipleSetsMode(false);
    }

    /**
     * Flushes widget values first so isModified sees them; when nothing changed, the event's
     * config is left untouched.
     */
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
	updateSetConfig();
	if (!isModified()) {
	    return;
	}
	// Deleted sets are dropped simply because the outgoing backupSets map is cleared and refilled
	// with the modified sets only.
	ServiceConfig sc = event.createConfig();
	BackupSetsConfigMap saveSets = sc.serviceBackup.backup.backupSets;
	saveSets.clear();
	List<BackupSetConfig> sets = modifiedSets.values();
	for (BackupSetConfig set : sets) {
	    saveSets.add(set);
	}
    }

    @Override
    public void setVisible(boolean visible) {
	if (!visible) {
	    // Leaving the tab with zero or one set drops back to single-set mode; for example,
	    // enabling sets but adding none brings back the plain Backup title.
	    boolean disableSets = (modifiedSets.size() < 2);
	    if (disableSets) {
		setMultipleSetsMode(false);
	    }
	}
	super.setVisible(visible);
	if (visible) {
	    // Showing the tab reapplies mode, license and lock state to the widgets.
	    layoutControls();
	}
    }

}
