/*
 * Base of a destinations tab where the user picks a computer from a filtered list, edits its
 * details and saves them through the service, or adds it to the default backup set. Selecting a
 * computer rebuilds the help area below, refreshes the top right and resets the save row.
 * Submitting validates, lets the subclass write its edits into a clone of the selected computer
 * and sends that clone. The service replies come back as response messages, matched to this tab by
 * the context passed with each request. Subclasses supply the list filter and may override the
 * hooks for top text, help buttons, modification checks, validation, save and revert.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A destinations tab with a list of computers: the list on the left, the selected computer's
 * details (the subclass's top right) with a save row on the right (which also shows the answers to
 * the help's requests), and the subclass's help below.
 * By default the top right is a label with getTopText of the selected computer, and the help is the
 * tab's helpTitle over its helpText, the buttons of createHelpButtons and a start backup button.
 */
public abstract class AbstractDestinationsTab extends AppComposite implements IDestinationsTab, IModelObserver,
        FormEvent.Listener, ComputerList.SelectionListener {

    protected final CPGridFormBuilder form;
    protected final ComputerList list;
    protected final AppComposite topRight;
    protected final SubmitForm submitForm;
    protected final AppComposite bottom;
    protected final CPGridFormBuilder bottomForm;
    /**
     * Created only by the default createTopRight, and the default updateTopRight writes to it, so
     * a subclass replacing one of these must replace the other.
     */
    private Label topLabel;
    /**
     * Replaced whenever the help is rebuilt; stays null when an overriding createHelpComposite
     * does not create it, which is why updateTopRight checks it.
     */
    private Button startBackupButton;

    public AbstractDestinationsTab(Composite parent, String id) {
        super(parent, id, SWT.NONE);
        form = new CPGridFormBuilder(this);
        form.layout().columns(2).margin(CPLayout.MARGIN, CPLayout.MARGIN_TOP_TABS, CPLayout.MARGIN, CPLayout.MARGIN);

        list = new ComputerList(this);
        // This runs inside the base constructor, so a subclass's own field initialisers have not
        // run yet when its filter is created.
        list.setFilter(getComputerListFilter());
        list.addSelectionListener(this);
        // The list spans two rows, so the top right and the save row stack in the right column
        // next to it.
        form.layout(list).fill(false, false).size(CPLayout.LEFT_COLUMN_WIDTH, 120).span(1, 2);

        topRight = form.createChild("topRight", SWT.NONE);
        form.layout(topRight).fill(true, true);
        createTopRight(topRight);

        submitForm = new SubmitForm(this, "button.save", SubmitForm.CancelMode.CANCEL);
        submitForm.addListeners(this);
        // Saving stays disabled until a ModifyEvent finds isModified true.
        submitForm.setEnabled(false);
        form.layout(submitForm).fill(true, false);

        bottom = form.createChild("bottom", SWT.NONE);
        bottomForm = new CPGridFormBuilder(bottom);
        bottomForm.layout().compact();
        form.layout(bottom).fill(true, true).span(2, 1);

        // The list is filled once from the current computer list model at construction.
        list.handleModelUpdate(com.ixlatra.desktop.model.ComputerListModel.getInstance());
        // Registers for three reply types; the matching removal on dispose keeps a closed tab from
        // receiving replies.
        Services.getInstance().addListener(getListener(), SaveDestinationResponseMessage.class, UpdateConfigResponseMessage.class,
                AddFriendDestinationResponseMessage.class);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                Services.getInstance().removeListener(getListener());
            }
        });
        // Runs the selection path with no computer so the help and an empty top right exist from
        // the start; any subclass overrides called here also run before the subclass constructor
        // has finished.
        handleComputerSelected(null);
    }

    protected abstract ComputerList.IComputerListFilter getComputerListFilter();

    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);
        CPGridFormBuilder helpForm = new CPGridFormBuilder(help);
        // The title spans every column, and the text, the subclass's buttons and the start backup
        // button share the row beneath it.
        helpForm.layout().columns(getHelpColumns());
        Label title = helpForm.createLabel("helpTitle", CPText.getAppName());
        helpForm.layout(title).fill(true, false).span(getHelpColumns(), 1);
        Label text = helpForm.createLabel("helpText", CPText.getAppName());
        helpForm.layout(text).fill(true, false);
        createHelpButtons(helpForm);
        startBackupButton = helpForm.createButton("button.startBackup");
        // Enabled only by updateTopRight, once a computer is selected.
        startBackupButton.setEnabled(false);
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickStartBackup();
            }
        });
        return help;
    }

    /**
     * The help's text column, one for each button of createHelpButtons and one for start backup.
     */
    protected int getHelpColumns() {
        return 2;
    }

    protected void createHelpButtons(CPGridFormBuilder helpForm) {
    }

    protected void createTopRight(AppComposite composite) {
        CPGridFormBuilder topForm = new CPGridFormBuilder(composite);
        topForm.layout().compact();
        topLabel = topForm.createLabel();
        topForm.layout(topLabel).fill(true, false);
    }

    protected String getTopText(ComputerModel computer) {
        return computer.getDisplayName();
    }

    protected void updateTopRight(ComputerModel computer) {
        // The button is checked for disposal because a rebuild of the help disposes the old one.
        topLabel.setText(computer != null ? getTopText(computer) : "");
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            startBackupButton.setEnabled(computer != null);
        }
    }

    /**
     * With the default false, the save row stays disabled and submits are ignored.
     */
    protected boolean isModified() {
        return false;
    }

    /**
     * Writes the tab's edits into the copy of the computer that is sent to the service.
     */
    protected void save(Computer c) {
    }

    protected void revert() {
    }

    protected void validate(Set<CPErrors.Error> errors) {
    }

    public ComputerModel getSelected() {
        return list.getSelected();
    }

    public boolean hasComputer(long guid) {
        return list.hasComputer(guid);
    }

    public void selectComputer(long guid) {
        list.selectComputer(guid);
    }

    /**
     * Shows the selected computer's details and the help for it (a tab may have none without a
     * selection).
     */
    public void handleComputerSelected(ComputerModel computer) {
        // All old help widgets are disposed, so each selection builds the help from scratch.
        for (org.eclipse.swt.widgets.Control c : bottom.getChildren()) {
            c.dispose();
        }
        AppComposite help = createHelpComposite(computer);
        if (help != null) {
            bottomForm.layout(help).fill(true, true);
        }
        updateTopRight(computer);
        // Only the save row is cleared and disabled here; revert is not called on a selection
        // change.
        submitForm.reset();
        submitForm.setEnabled(false);
        layout(true, true);
    }

    public void handleModelUpdate(ComputerModel model) {
        // Compared by identity, so only an update to the same model instance that is selected
        // refreshes the details.
        if (model == getSelected()) {
            updateTopRight(model);
        }
    }

    /**
     * Unsaved edits give a warning first; hiding again drops them.
     */
    public boolean hide() {
        // The first call with edits shows the warning and refuses; a second call, with the warning
        // already shown, reverts and allows the hide.
        if (isModified() && !submitForm.isWarning()) {
            submitForm.showWarning("save.warning");
            return false;
        }
        revert();
        return true;
    }

    /**
     * Adds the selected computer as a destination of the default backup set and shows the backup
     * panel.
     */
    public void clickStartBackup() {
        ComputerModel selected = getSelected();
        if (selected == null) {
            return;
        }
        // The change is made on a clone of the config and sent with this tab as context; the model
        // is replaced only when the reply comes back without errors.
        ServiceConfig config = ConfigModel.getInstance().getConfigClone();
        BackupSetConfig set = config.serviceBackup.backup.backupSets.get(BackupSetConfig.DEFAULT_ID);
        set.destinations.add(new DestinationConfig(selected.getGuid()));
        Services.getInstance().updateConfig(config, this);
    }

    public void handleEvent(UpdateConfigResponseMessage msg) {
        // Replies carry the context given with the request, so replies to requests made by
        // anything other than this tab are ignored.
        if (msg.getContext() == this) {
            if (msg.getErrors().isEmpty()) {
                // The model takes the config XML returned by the service, not the local clone, and
                // then the backup panel is shown.
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                ActionManager.run(new ShowBackupAction());
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    public void handleEvent(SaveDestinationResponseMessage msg) {
        if (msg.getContext() == this) {
            if (msg.getErrors().isEmpty()) {
                submitForm.showSuccess();
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        ComputerModel selected = getSelected();
        // Nothing is sent without a selection or without edits.
        if (selected == null || !isModified()) {
            return;
        }
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        validate(errors);
        if (!errors.isEmpty()) {
            submitForm.showErrors(errors);
            return;
        }
        // The subclass writes its edits into a clone rather than into the selected computer's own
        // object.
        Computer c = (Computer) selected.getComputerObject().clone();
        save(c);
        submitForm.setLoading();
        // The save row stays loading until the SaveDestinationResponseMessage handler shows
        // success or the errors.
        Services.getInstance().saveDestination(c.getGuid(), c, null, this);
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        submitForm.reset();
        // Each edit clears old messages and enables saving only while the tab reports changes.
        submitForm.setEnabled(isModified());
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        // Cancel drops the edits through revert, and with no edits left, saving is disabled again.
        revert();
        submitForm.reset();
        submitForm.setEnabled(false);
    }
}
