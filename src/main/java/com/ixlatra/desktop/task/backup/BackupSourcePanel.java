/*
 * Shows and edits the settings of one computer that backs up to this machine: its display name,
 * the space it may use here (own sources only), its owner link and its archive location, with a
 * backup portlet below. The constructor builds the widgets and registers with the user model, the
 * config model and the service events. It removes those registrations when the panel is disposed.
 * Form edits run through handleFormChanged, which enables Save and warns about data loss. save
 * sends only the changed computer or config copies to saveDestination. The response either returns
 * to the backup view or reverts the fields and lists the errors. revert reloads every field from
 * the models, so it runs only once all widgets exist.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.components.BackupSourceLocation;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * The handleEvent overloads receive this form's submit, modify and cancel events and the save
 * response. The handleModelUpdate overloads receive user and config model changes.
 */
public class BackupSourcePanel extends AppComposite implements FormEvent.Listener, IModelObserver {

    /**
     * Radio choice for the space offered: AUTOMATIC is stored as -1 bytes, while OTHER uses the
     * whole gigabytes typed in spaceOfferedText.
     */
    private static enum SpaceOfferedButton {
        AUTOMATIC, OTHER
    }

    private static final Logger log = LoggerFactory.getLogger(BackupSourcePanel.class.getName());

    /**
     * Handle SWT setup and layout
     */
    private final CPGridFormBuilder parentForm;
    private final GridFormBuilder form;
    /**
     * Nested five-column row holding the two radios, their labels and the size field; it is null
     * when the source is not own, and so are the widgets inside it.
     */
    private final GridFormBuilder allowedSpaceForm;
    /**
     * Client model objects
     */
    private final ComputerModel source;
    private final UserModel user;
    private final SocialNetworkModel social;
    /**
     * Stats for this source's backups; clickCompactButton reads the source and target ids from it.
     */
    private final BackupServerStatsModel backupStats;
    private final ConfigModel config;
    private final DestinationParent destinationParent = new DestinationParent(this);
    /**
     * UI components
     */
    private final Text name;
    private final boolean nameReadOnly;
    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();
    private final Text spaceOfferedText;
    private final BackupSourceLocation location;
    private final Label headerTitleLabel;
    private BackupSourceBackupPortlet backupPortlet;
    /**
     * Null when the source has no user or belongs to this user; handleModelUpdate(UserModel)
     * checks for null before using it.
     */
    private final Link userLink;
    private final Label allowedSpaceAutomaticLabel;
    private final Label allowedSpaceSizeLabel;
    private final Button automaticButton;
    private final Button otherButton;
    private final Label locationLabel;
    private final SubmitForm submitForm;

    public BackupSourcePanel(AppComposite parent, final ComputerModel lSource) {
        super(parent, "BackupPanel.BackupSourcePanel", SWT.NONE);
        final BackupSourcePanel self = this;
        final AppModel appModel = AppModel.getInstance();

        // Model setup
        this.source = lSource;
        this.social = appModel.getSocial();
        // Treated as possibly null: each later use checks it first.
        this.user = this.social.getUsers().getUser(this.source.getUserId());
        this.backupStats = appModel.getBackupStats().getSourceBackupStats(source.getGuid());
        this.config = appModel.getConfigModel();

        // Parent form
        this.parentForm = new CPGridFormBuilder(this);

        final Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();
        this.headerTitleLabel = this.parentForm.createLabel();
        this.headerTitleLabel.setFont(CPFont.TASK_TAB);
        this.headerTitleLabel.setForeground(themeFontColor);

        // Child settings form
        this.form = this.parentForm.createForm(2);
        this.form.addListeners(this);

        this.form.createLabel("nameLabel");
        // Only a source that is an available target gets an editable name.
        this.nameReadOnly = !lSource.isAvailableTarget();
        if (nameReadOnly) {
            this.name = this.form.createTextInputReadOnly();
        } else {
            this.name = this.form.createTextInput();
        }

        // The owner row appears only for another user's computer; in consumer mode the link opens
        // that user in the friends view.
        if (this.user != null && !this.user.isSelf()) {
            this.form.createLabel("userEmailLabel");
            this.userLink = this.form.createLink();
            if (AppModel.getInstance().isConsumer()) {
                this.userLink.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ActionManager.run(new ShowFriendsAction(self.source.getUserId()));
                    }
                });
            }
        } else {
            this.userLink = null;
        }

        // Space limits are offered only for own sources; otherwise every allowed-space widget
        // stays null, and getOfferedBytes and revert test that through spaceOfferedText.
        if (this.source.isOwn()) {
            this.form.createLabel("allowedSpace");
            this.allowedSpaceForm = this.form.createForm(5);
            this.allowedSpaceForm.addListeners(this);
            this.automaticButton = this.allowedSpaceForm.createRadioButton();
            this.spaceOfferedButtonGroup.add(this.automaticButton, SpaceOfferedButton.AUTOMATIC);
            this.allowedSpaceAutomaticLabel = this.allowedSpaceForm.createLabel("allowedSpaceAutomatic");
            this.otherButton = this.allowedSpaceForm.createRadioButton();
            this.spaceOfferedButtonGroup.add(this.otherButton, SpaceOfferedButton.OTHER);
            this.spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The size field is editable only under OTHER; switching to OTHER selects its
                    // text and focuses it so a number can be typed at once.
                    self.spaceOfferedText.setEnabled(self.spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER);
                    if (self.spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER) {
                        self.spaceOfferedText.selectAll();
                        self.spaceOfferedText.setFocus();
                    }
                }
            });

            this.spaceOfferedText = this.allowedSpaceForm.createTextInput();
            // The filter is set to integers from 1 to Integer.MAX_VALUE gigabytes; if that range
            // holds, the largest value times 1,000,000,000 in getOfferedBytes is about 2.1e18 and
            // still fits in a long.
            new TextFilter(this.spaceOfferedText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
            this.allowedSpaceSizeLabel = this.allowedSpaceForm.createLabel("allowedSpaceSize");
        } else {
            this.allowedSpaceForm = null;
            this.automaticButton = null;
            this.spaceOfferedText = null;
            this.otherButton = null;
            this.allowedSpaceSizeLabel = null;
            this.allowedSpaceAutomaticLabel = null;
        }

        this.locationLabel = this.form.createLabel("locationLabel");
        this.location = new BackupSourceLocation(this.form.getComposite());
        // The location gets both this source's guid and this machine's computer guid.
        this.location.setBackupComputers(this.source.getGuid(), this.social.getMyComputer().getGuid());

        this.parentForm.skip();
        // the submit row is not created yet at this point
        this.backupPortlet = new BackupSourceBackupPortlet(this.parentForm.getComposite(), destinationParent, source, self.submitForm);

        final Label lbl = this.parentForm.createLabel();
        // An empty label that fills vertically pushes the submit row to the bottom.
        this.parentForm.layout(lbl).fill(false, true);

        this.submitForm = this.parentForm.createSubmitRow("button.save", SubmitForm.CancelMode.CANCEL);
        // Save starts disabled; handleFormChanged enables it once a field differs from the models.
        this.submitForm.setEnabled(false);
        this.submitForm.addListeners(this);

        if (this.user != null) {
            this.user.addObserver(this);
        }
        this.config.addObserver(this);
        // Subscribes to all service events; the dispose listener below removes this listener and
        // both observers so a closed panel gets no more updates.
        Services.getInstance().addListener(getListener(), IEvent.class);
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (self.user != null) {
                    self.user.removeObserver(self);
                }
                self.config.removeObserver(self);
                Services.getInstance().removeListener(self.getListener());
            }
        });

        // initialize the displayed values
        revert();
        // With a null user the link is null too, so this call then does nothing.
        handleModelUpdate(this.user);
    }

    /**
     * Asks the service to run backup maintenance for the source and target pair in the current
     * stats; for example, source 42 and target 7 give the command 'backup.maint false 42 7'. With
     * no stats, only a warning is logged.
     */
    protected void clickCompactButton() {
        if (this.source == null) {
            return;
        }
        final BackupStats stats = this.backupStats.getStats();
        if (stats != null) {
            final long sourceGuid = stats.getSourceId();
            final long targetGuid = stats.getTargetId();
            log.info("BackupSource: User clicked 'Compact' for sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            final String cmd = String.format("%s %b %d %d",
                    "backup.maint", false, sourceGuid, targetGuid);
            ActionManager.run(new CommandAction(cmd));
        } else {
            log.warn("BackupSource: NULL BackupStats when clicking 'Compact' for guid=" + this.source.getGuid());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Layout is redone each time the panel is shown.
            layoutControls();
        }
    }

    @Override
    public void layoutControls() {
        this.parentForm.layout().margin(0, 0, 15, 0);
        this.form.layout().margin(0, 0, 0, 0).spacing(CPLayout.SPACING_TEXT);
        this.parentForm.layout(this.form).fill(true, false);
        if (this.allowedSpaceForm != null) {
            this.allowedSpaceForm.layout().margin(0, 0);
        }

        this.parentForm.layout(this.backupPortlet).fill(true, false);
        this.form.layout(this.name).size(200, -1);
        this.form.layout(this.spaceOfferedText).size(45, -1);
        this.form.layout(this.otherButton).indentX(10);
        this.form.layout(this.location).fill(true, false);
        this.location.layout(true, true);

        layoutView(true);
    }

    /**
     * Lays out this panel and, when isPanel is true, its parent too, so size changes from the
     * location or the user link reach the enclosing view.
     */
    public void layoutView(boolean isPanel) {
        super.layout(true, true);
        if (isPanel) {
            this.getParent().layout(true, true);
        }
    }

    /**
     * Returns false and shows the warning when there are unsaved edits and no warning is up yet. A
     * later close with the warning up returns true, and the edits are dropped.
     */
    public boolean close() {
        if (isModified() && !submitForm.isWarning()) {
            submitForm.showWarning("save.warning");
            return false;
        }
        return true;
    }

    private boolean isModified() {
        final boolean nameChanged = isModifiedName();
        final boolean offeredBytesChanged = isModifiedOfferedBytes();
        // The non-short-circuit or means both checks always run.
        return (offeredBytesChanged | nameChanged);
    }

    private boolean isModifiedName() {
        return !this.source.getDisplayName().equals(this.name.getText());
    }

    private boolean isModifiedOfferedBytes() {
        final ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
        // An unset capacity counts as -1, the same value getOfferedBytes gives for AUTOMATIC, so
        // unset against AUTOMATIC is no change. Likewise 5,000,000,000 stored against OTHER with
        // '5' gives 5 × 1,000,000,000 and matches.
        final long allocatedCapacity = conf.allocatedCapacity.getValue() != null ? conf.allocatedCapacity.getValue() : -1L;
        return allocatedCapacity != getOfferedBytes();
    }

    public boolean isBackupDataLost() {
        final ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
        // an unset or -1 capacity means unlimited, treated as Long.MAX_VALUE
        final long allocatedCapacity = conf.allocatedCapacity.getValue() == null || conf.allocatedCapacity.getValue() == -1L ? Long.MAX_VALUE
                : conf.allocatedCapacity.getValue();
        // Offered -1 also means unlimited. Unlimited now against 10 GB offered compares
        // Long.MAX_VALUE > 10,000,000,000 and reports loss, while raising a limit never does.
        final long changedCapacity = getOfferedBytes() == -1L ? Long.MAX_VALUE : getOfferedBytes();
        return allocatedCapacity > changedCapacity;
    }

    /**
     * Update the submit form for the current form state, warning if the change can cause data loss.
     */
    private void handleFormChanged() {
        submitForm.setEnabled(isModified());
        // If we modified the offered bytes and it would cause some backed up data to be lost.
        if (isBackupDataLost()) {
            // Show an informational alert
            submitForm.showWarning("warning.dataLost");
        } else {
            submitForm.reset();
        }
    }

    /***************************************************************************
     * Public event methods
     **************************************************************************/

    /**
     * Save the current panel state to the model
     */
    public void save() {

        // With nothing changed, Save just returns to the backup view.
        if (!isModified()) {
            ActionManager.run(new ShowBackupAction());
            return;
        }

        // Check for errors
        final Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

        // A blank name is the only error checked here; showErrors reverts the fields before
        // listing it.
        if ((!LangUtils.hasValue(this.name.getText()))) {
            errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
        }
        if (errors.size() > 0) {
            showErrors(errors);
            return;
        }

        Computer computer = null;
        final boolean nameChanged = isModifiedName();
        if (nameChanged) {
            // Only the changed part is sent: a cloned computer with the new name, a cloned config
            // with the new capacity, or both, with null for whichever is unchanged. The model
            // objects themselves are not edited here.
            computer = (Computer) source.getComputerObject().clone();
            computer.setName(name.getText());
        }

        ComputerConfig computerConfig = null;
        final boolean allocatedChanged = isModifiedOfferedBytes();
        if (allocatedChanged) {
            computerConfig = (ComputerConfig) this.config.getConfig().socialNetwork.computerConfigs.get(source.getGuid()).clone();
            computerConfig.allocatedCapacity.setValue(getOfferedBytes());
        }

        // This panel is passed as the context so handleEvent(SaveDestinationResponseMessage) can
        // pick out its own response.
        this.submitForm.setLoading();
        Services.getInstance().saveDestination(this.source.getGuid(), computer, computerConfig, this);
    }

    public void handleEvent(SaveDestinationResponseMessage msg) {

        final Object requestor = msg.getContext();
        // Responses whose context is not this exact panel are dropped.
        if (requestor != this) {
            return;
        }
        showErrors(msg.getErrors());
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        // An empty error list means success and leaves for the backup view; otherwise the form is
        // reset to the model values before the errors are shown.
        if (errors.isEmpty()) {
            ActionManager.run(new ShowBackupAction());
        } else {
            revert();
            submitForm.showErrors(errors);
        }
    }

    public void revert() {
        // Title
        final String sourceName = this.source.getDisplayName();
        final String title = getString("title", sourceName);
        SWTUtil.setText(this.headerTitleLabel, title);
        SWTUtil.setText(this.name, sourceName);

        // ConfigModel
        if (this.spaceOfferedText != null) {
            final ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
            final long allocatedCapacity = conf.allocatedCapacity.getValue() != null ? conf.allocatedCapacity.getValue()
                    : -1L;
            // Bytes become whole gigabytes by integer division. 2,500,000,000 gives 2 and selects
            // OTHER with '2'. Unset (-1) or anything under 1,000,000,000 gives 0 and selects
            // AUTOMATIC with an empty field.
            final long allowedGigaBytes = allocatedCapacity / 1000000000L;
            if (allowedGigaBytes > 0) {
                this.spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
                SWTUtil.setText(this.spaceOfferedText, "" + allowedGigaBytes);
            } else {
                this.spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
                SWTUtil.setText(this.spaceOfferedText, "");
            }
            this.spaceOfferedText.setEnabled(allowedGigaBytes > 0);
        }
        // Refreshes the archive location, then recomputes Save and the warning from the reloaded
        // values.
        handleModelUpdate(this.config);
        handleFormChanged();
    }

    private long getOfferedBytes() {
        // Returns -1, meaning no limit, when there is no size field, AUTOMATIC is chosen, the text
        // is empty or it fails to parse. Otherwise it returns gigabytes times 1,000,000,000, so
        // '3' gives 3,000,000,000.
        if (this.spaceOfferedText == null) {
            return -1L;
        }
        if (this.spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
            return -1L;
        }
        long offeredBytes = -1L;
        final String offerGigaBytesValue = this.spaceOfferedText.getText();
        if (LangUtils.hasValue(offerGigaBytesValue)) {
            try {
                offeredBytes = Long.parseLong(offerGigaBytesValue) * 1000000000L;
            } catch (final NumberFormatException e) {
                log.warn(e.getMessage(), e);
            }
        }
        return offeredBytes;
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // A submit while Save is disabled is ignored.
        if (!this.submitForm.isSubmitEnabled()) {
            return;
        }
        save();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        ActionManager.run(new ShowBackupAction());
    }

    /**
     * Check the manifest setting in the config, and display the archive location if applicable.
     */
    public void handleModelUpdate(final ConfigModel model) {
        // Reads the config field, not the argument. A manifest path of /data/manifest for guid 123
        // shows /data/manifest/123 made absolute, and an empty path clears the location.
        final String manifestPath = this.config.getManifestPath(source);
        if (LangUtils.hasValue(manifestPath)) {
            final String file = new File(manifestPath + "/" + this.source.getGuid()).getAbsolutePath();
            this.location.setFile(file);
        } else {
            this.location.setFile(null);
        }
        layoutView(true);
    }

    /**
     * Handle a user name change.
     */
    public void handleModelUpdate(final UserModel model) {
        if (this.userLink != null) {
            // In consumer mode the name is wrapped in an anchor so the Link draws it as the
            // clickable friends link.
            final String text = (AppModel.getInstance().isConsumer()) ? "<a>" + model.getDisplayName() + "</a>" : model.getDisplayName();
            SWTUtil.setText(this.userLink, text);
            layout(true, true);
        }
    }
}
