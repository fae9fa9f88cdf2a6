package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The user's own other computers as destinations.
 */
public class DestinationsComputersTab extends AbstractDestinationsTab {

    private Label name;
    private Button startBackupButton;

    public DestinationsComputersTab(Composite parent) {
        super(parent, "Destinations.Computers");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                return c.isOwn() && !c.isSelf() && !c.isChild() && c.isAvailableTarget();
            }
        };
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        CPGridFormBuilder topForm = new CPGridFormBuilder(composite);
        topForm.layout().compact();
        name = topForm.createLabel();
        topForm.layout(name).fill(true, false);
    }

    @Override
    protected void updateTopRight(ComputerModel computer) {
        name.setText(computer != null ? computer.getDisplayName() : "");
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            startBackupButton.setEnabled(computer != null);
        }
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);
        CPGridFormBuilder helpForm = new CPGridFormBuilder(help);
        helpForm.layout().columns(2);
        Label title = helpForm.createLabel("helpTitle", CPText.getAppName());
        helpForm.layout(title).fill(true, false).span(2, 1);
        Label text = helpForm.createLabel("helpText", CPText.getAppName());
        helpForm.layout(text).fill(true, false);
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
}
