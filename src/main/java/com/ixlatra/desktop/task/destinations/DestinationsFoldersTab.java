/*
 * Lists as destinations the child entries whose parent is this computer, shows each with its
 * address, and adds a select folder button to the help. A chosen folder is sent to the service in
 * a create request with a proxy as the receiver. The reply arrives in receiveMessage, which on
 * success has the computers fetched again so the new entry can appear in the list.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * Folders on this computer (e.g. an external drive) as destinations. A new folder gets an archive
 * from the service and shows in the list.
 */
public class DestinationsFoldersTab extends AbstractDestinationsTab {

    /**
     * Field initialisers run after the base constructor, so this proxy exists only once the tab is
     * fully built; it is used only from the button handler.
     */
    private final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    public DestinationsFoldersTab(Composite parent) {
        super(parent, "Destinations.Folder");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // only a child has a parent guid; ComputerModel.getParentGuid unboxes it
                return c.isChild()
                        && c.getParentGuid().longValue() == SocialNetworkModel.getInstance().getMyComputer().getGuid();
            }
        };
    }

    @Override
    protected String getTopText(ComputerModel computer) {
        return computer.getDisplayName() + " - " + computer.getAddress();
    }

    @Override
    protected int getHelpColumns() {
        // Three columns: the help text, the select folder button and the start backup button.
        return 3;
    }

    @Override
    protected void createHelpButtons(CPGridFormBuilder helpForm) {
        Button add = helpForm.createButton("button.selectFolder");
        add.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dlg = new DirectoryDialog(getShell());
                dlg.setText(getString("helpTitle", CPText.getAppName()));
                String path = dlg.open();
                // A cancelled dialog returns null, and nothing is sent.
                if (path != null) {
                    // The loading state lasts until receiveMessage resets the row or shows the
                    // errors.
                    submitForm.setLoading();
                    Services.getInstance().sendCreateFolder(path, responseProxy);
                }
            }
        });
    }

    /**
     * The new folder destination is selected once the computers are read again.
     */
    public void receiveMessage(CreateFolderArchiveResponseMessage msg) {
        if (msg.getErrors().isEmpty()) {
            submitForm.reset();
            // Clears the loading state; the list changes only after the computers fetched here
            // arrive.
            Services.getInstance().getComputers();
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }
}
