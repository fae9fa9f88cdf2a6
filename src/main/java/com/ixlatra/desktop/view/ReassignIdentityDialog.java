/*
 * Shows the signed-in user's other computers in an SWT dialog, lets one be picked, and sends a
 * command naming that computer's guid with "deactivate". createControls builds the form, puts
 * submit into its loading state and requests computer usages; the reply fills the table with each
 * computer's name, time since its last activity and archive sizes per target, then re-enables the
 * form. Selecting a row shows a confirmation label and enables OK. Submitting sends the command,
 * records this machine's current guid and observes its computer and license models. The dialog
 * closes when that guid changes or the user is no longer logged in and authorized.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ReassignIdentityDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    /**
     * Replies to requests sent with this proxy are delivered to the receiveMessage overloads;
     * Display.getCurrent() is null off an SWT UI thread, so the dialog has to be built on one.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    private CPGridFormBuilder form;
    private Label message1Label;
    private Label message2Label;
    private Link help;
    private Table computerTable;
    private SubmitForm submit;
    /**
     * This machine's guid as it was when the command was submitted; a later model update with a
     * different guid means the identity moved, so the dialog closes.
     */
    private long oldGuid;

    public ReassignIdentityDialog(Shell parent) {
        super(parent, null);
        setText(CPText.getString("ReassignIdentity.title"));
    }

    @Override
    public void createControls(AppComposite app) {
        // Captured so the anonymous listeners below can reach the dialog's fields and methods.
        final ReassignIdentityDialog self = this;

        form = new CPGridFormBuilder(app);
        form.layout().spacing(15).margin(30, 30);

        message1Label = form.createLabel("ReassignIdentity.message1");
        form.layout(message1Label).span(2).fill(true, false);

        // SWT.SINGLE allows at most one selected row, so getSelectionIndex names the single
        // computer the command acts on.
        computerTable = new Table(app, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        computerTable.setLinesVisible(false);
        computerTable.setHeaderVisible(true);

        String[] titles = { 
                getString("ReassignIdentity.Computers.name"), 
                getString("ReassignIdentity.Computers.lastConnected"),
                getString("ReassignIdentity.Computers.archives")
        };

        for (String title : titles) {
            TableColumn c = new TableColumn(computerTable, 0);
            c.setText(title);
            c.pack();
        }

        computerTable.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // An index of -1 means no row is selected, which keeps submit disabled.
                boolean selected = (self.computerTable.getSelectionIndex() >= 0);
                self.submit.setEnabled(selected);
                self.onComputerSelected();
            }
        });

        form.layout(computerTable).fill(true, true);

        message2Label = form.createLabel();
        // Stays hidden until a row is chosen; onComputerSelected fills in the computer's name and
        // shows it.
        form.layout(message2Label).span(2).fill(true, false).visible(false);

        help = form.createLink("ReassignIdentity.help");
        form.layout(help).span(2).fill(true, false);
        help.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // e.text is the href of the anchor that was clicked inside the link text.
                ActionManager.run(new LaunchBrowserAction(e.text, true));
            }
        });

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2);

        submit.addListeners(this);
        // Keeps the form busy until the usage reply arrives and receiveMessage calls reset.
        submit.setLoading();

        // Asynchronous; the table stays empty until
        // receiveMessage(UserComputerUsagesResponseMessage) runs.
        Services.getInstance().sendUserComputerUsagesRequest(responseProxy);
    }

    protected void onComputerSelected() {
        int selectionIndex = computerTable.getSelectionIndex();
        if (selectionIndex < 0) {
            form.layout(message2Label).visible(false);
            submit.setEnabled(false);
            return;
        }

        TableItem item = computerTable.getItem(selectionIndex);
        ComputerModel cm = (ComputerModel) item.getData();

        String msg = getString("ReassignIdentity.message2", cm.getDisplayName());
        message2Label.setText(msg);
        form.layout(message2Label).span(2).fill(true, false).visible(true);
        submit.setEnabled(true);

        // Showing the label changes the grid's contents, so the layout must be recomputed or the
        // label may not appear.
        layout(true, true);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        final int selectionIndex = computerTable.getSelectionIndex();
        if (selectionIndex < 0) {
            return;
        }

        final TableItem item = computerTable.getItem(selectionIndex);
        ComputerModel cm = (ComputerModel) item.getData();

        // For a selected computer with guid 42 this builds "guid 42 deactivate cpc".
        String cmd = new StringBuilder().append("guid ").append(cm.getGuid()).append(" ").append("deactivate")
                .append(" ").append("cpc").toString();
        Services.getInstance().sendCommand(cmd, responseProxy);
        
        submit.setLoading();
        
        // register to listen for notification when guid changes so we can
        // close the dialog.
        final ReassignIdentityDialog self = this;
        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();
        // Taken before observing, so any later update carrying a different guid can be recognised
        // as the change.
        oldGuid = myComputer.getGuid();
        myComputer.addObserver(this);
        LicenseModel.getInstance().addObserver(this);
        
        
        // Ties removal of both observers to disposal of the form, so the models stop calling into
        // a closed dialog.
        form.getComposite().addDisposeListener(new DisposeListener(){
            @Override
            public void widgetDisposed(DisposeEvent arg0) {
                myComputer.removeObserver(self);
                LicenseModel.getInstance().removeObserver(self);
            }});
    }

    public void handleModelUpdate(ComputerModel model) {
        if (model.getGuid() != oldGuid) {
            close();
        }
    }

    public void handleModelUpdate(LicenseModel model) {
        // Any license change is used as a cue to recheck login state.
        boolean loggedIn = AppModel.getInstance().isLoggedInAndAuthorized();
        if (!loggedIn) {
            close();
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // do nothing;
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();

    }

    @Override
    public Point getDefaultSize() {
        Shell parent = getParent();
        Point parentSize = parent.getSize();
        // A 1000x800 parent gives a 800x500 dialog.
        Point mySize = new Point(parentSize.x - 200, parentSize.y - 300);

        return mySize;
    }

    public void receiveMessage(UserComputerUsagesResponseMessage msg) {
        // The reply can arrive after the dialog has closed, and SWT throws when disposed widgets
        // are touched.
        if (getShell().isDisposed() || computerTable.isDisposed()) {
            return;
        }

        if (!msg.isSuccess()) {
            submit.showErrors(msg.getErrors());
            return;
        }

        // Read once so every row's elapsed time is measured from the same instant.
        final long now = System.currentTimeMillis();
        final int userId = SocialNetworkModel.getInstance().getMyUser().getUserId();
        final List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getUserComputers(userId);

        for (ComputerModel cm : computers) {
            // This machine is excluded, because only another computer's identity can be taken
            // over.
            if (cm.isSelf()) {
                continue;
            }

            TableItem item = new TableItem(computerTable, 0);
            item.setData(cm);
            item.setText(0, cm.getDisplayName());

            // Null when no usage from this computer has a positive activity time, which leaves the
            // column blank.
            Long lastBackup = findLastBackup(cm.getGuid(), msg.getUsages());
            if (lastBackup != null) {
                // A last activity 3,600,000 ms before now passes one hour to the elapsed-time
                // formatter.
                long since = now - lastBackup.longValue();
                String duration = CPText.getElapsedTimeString(since, true);
                item.setText(1, duration);
            }

            String archives = buildArchiveDetails(cm.getGuid(), msg.getUsages());
            item.setText(2, archives);
        }

        // Packed after filling so each column fits its widest text rather than just its header.
        computerTable.getColumn(0).pack();
        computerTable.getColumn(1).pack();
        computerTable.getColumn(2).pack();

        // Ends the loading state set in createControls.
        submit.reset();
    }

    /**
     * Finds the most recent time a backup occurred from computer with the sourceGuid.
     */
    private Long findLastBackup(long sourceGuid, List<TargetComputerUsage> usages) {
        // Starting at 0 means only times after the epoch count; if none do, the caller gets null.
        long max = 0;
        for (TargetComputerUsage usage : usages) {
            if ((usage.getSourceGuid() == sourceGuid) && (usage.getLastActivity() != null) && (usage.getLastActivity().getTime() > max)) {
                max = usage.getLastActivity().getTime();
            }
        }

        if (max > 0) {
            return max;
        } else {
            return null;
        }
    }

    /**
     * Joins an entry "size @ target name" for each usage from sourceGuid with positive archive
     * bytes and a target the computers model knows, for example "<size> @ Office, <size> @
     * Laptop"; an empty string if none qualify.
     */
    private String buildArchiveDetails(long sourceGuid, List<TargetComputerUsage> usages) {
        StringBuilder sb = new StringBuilder();
        for (TargetComputerUsage usage : usages) {
            if (usage.getSourceGuid() != sourceGuid) {
                continue;
            }

            Long archiveBytes = usage.getArchiveBytes();
            // A null or zero byte count means there is no archive worth listing.
            if ((archiveBytes == null) || (archiveBytes <= 0)) {
                continue;
            }

            String size = CPFormatter.getFileSizeString(archiveBytes);

            ComputerModel target = SocialNetworkModel.getInstance().getComputers().getComputer(usage.getTargetGuid());
            if (target != null) {
                // The separator is added only before a second or later entry, and only when a
                // target is found, so skipped usages leave no stray comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(size);
                sb.append(" @ ");
                sb.append(target.getDisplayName());
            }

        }
        return sb.toString();
    }

    public void receiveMessage(CommandResponseMessage msg) {
        if (getShell().isDisposed() || computerTable.isDisposed()) {
            return;
        }

        // On failure the errors appear on the form; the license observer stays registered until
        // the form's dispose listener removes it.
        if (!msg.isSuccess()) {
            submit.showErrors(msg.getErrors());
            // the command failed, so stop observing our computer.
            ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();
            myComputer.removeObserver(this);
        }
    }
}
