/*
 * Provides the landing tab of the destinations panel: an intro message followed by rows of a big
 * image button and a description, each button running ShowDestinationsAction for its matching
 * DestinationsPanel tab. The friends row appears only on consumer clients, the computers row only
 * when autoOfferSelf is set, and the drives row only when local folders are allowed; the online
 * row is always added. The flags are read once in the constructor. The tab holds no computers, so
 * selectComputer ignores its guid and hasComputer answers false for every guid.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.BigImageButton;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DestinationsOverviewTab extends AppComposite implements IDestinationsTab {

    /**
     * MigLayout size strings; the trailing "!" fixes the size so every button is exactly 95 by 85
     * pixels.
     */
    private final String BUTTON_WIDTH = "95px!";
    private final String BUTTON_HEIGHT = "85px!";

    public DestinationsOverviewTab(Composite parent) {
        super(parent, null, SWT.NONE);
        final String appName = CPText.getAppName();

        // The form has 15px spacing and empty row constraints.
        CPMigFormBuilder form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs().spacing("15px")
                                                                      .rowContraints("")
                                                     );
        Label message = form.createLabel("Destinations.Overview.message", appName);
        // The message spans both columns and aligns to the top; each row after it is a button
        // followed by its description label.
        form.layout(message).span(2).align(null, "top");

        // Both flags come from the SocialNetworkModel at construction time.
        boolean userAutoOfferSelf = SocialNetworkModel.getInstance().isAutoOfferSelf();
        boolean userAllowLocalFolders = SocialNetworkModel.getInstance().isAllowLocalFolders();

        // Friends. Only for consumers
        if (AppModel.getInstance().isConsumer()) {
            Image img = CPImage.getImage("add_destination_friend");
            String buttonName = CPText.getString("Destinations.Friends.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                }

            });
            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
            form.createLabel("Destinations.Overview.friendText", appName);
        }

        // Computers. Only if autoOfferSelf
        if (userAutoOfferSelf) {
            Image img = CPImage.getImage("add_destination_computer");
            String buttonName = CPText.getString("Destinations.Computers.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.COMPUTER));
                }

            });
            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
            Label lbl = form.createLabel();
            // Unlike the other rows, this description is created empty and then given text from
            // this composite's getString.
            String txt = getString("Destinations.Overview.computerText", appName);
            lbl.setText(txt);
        }

        // Drives. If user is allowed local folders
        if (userAllowLocalFolders) {
            Image img = CPImage.getImage("add_destination_external_drive");
            String buttonName = CPText.getString("Destinations.Folder.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.EXTERNAL_DRIVE));
                }

            });
            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
            form.createLabel("Destinations.Overview.drivesText", appName);
        }
        // Online. Always an option
        Image img = CPImage.getImage("add_destination_online");
        String buttonName = CPText.getString("Destinations.Online.tab");
        BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.ONLINE));
            }

        });
        form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
        form.createLabel("Destinations.Overview.onlineText", appName);
    }

    @Override
    public void selectComputer(long guid) {
        // do nothing since our overview is not per computer
    }

    @Override
    public boolean hide() {
        // Returns true unconditionally.
        return true;
    }

    /**
     * No guid is held by the overview, so the answer is false for any guid.
     */
    public boolean hasComputer(long guid) {
        // the overview holds no computers
        return false;
    }

}
