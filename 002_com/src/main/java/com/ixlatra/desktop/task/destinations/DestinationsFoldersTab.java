package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;

/**
 * Folders on this computer (e.g. an external drive) as destinations. A new folder gets an archive
 * from the service and shows in the list.
 */
public class DestinationsFoldersTab extends AbstractDestinationsTab {

    private final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());
    private Label folder;
    private Button startBackupButton;

    public DestinationsFoldersTab(Composite parent) {
        super(parent, "Destinations.Folder");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                Long parent = c.getParentGuid();
                return c.isChild() && parent != null
                        && parent.longValue() == SocialNetworkModel.getInstance().getMyComputer().getGuid();
            }
        };
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        CPGridFormBuilder topForm = new CPGridFormBuilder(composite);
        topForm.layout().compact();
        folder = topForm.createLabel();
        topForm.layout(folder).fill(true, false);
    }

    @Override
    protected void updateTopRight(ComputerModel computer) {
        folder.setText(computer != null ? computer.getDisplayName() + " - " + computer.getAddress() : "");
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            startBackupButton.setEnabled(computer != null);
        }
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);
        CPGridFormBuilder helpForm = new CPGridFormBuilder(help);
        helpForm.layout().columns(3);
        Label title = helpForm.createLabel("helpTitle", CPText.getAppName());
        helpForm.layout(title).fill(true, false).span(3, 1);
        Label text = helpForm.createLabel("helpText", CPText.getAppName());
        helpForm.layout(text).fill(true, false);
        Button add = helpForm.createButton("button.selectFolder");
        add.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dlg = new DirectoryDialog(getShell());
                dlg.setText(getString("helpTitle", CPText.getAppName()));
                String path = dlg.open();
                if (path != null) {
                    submitForm.setLoading();
                    Services.getInstance().sendCreateFolder(path, responseProxy);
                }
            }
        });
        startBackupButton = helpForm.createButton("button.startBackup");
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
     * The new folder destination is selected once the computers are read again.
     */
    public void receiveMessage(CreateFolderArchiveResponseMessage msg) {
        if (msg.getErrors().isEmpty()) {
            submitForm.reset();
            Services.getInstance().getComputers();
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }
}
