/*
 * Provides the destinations tab for online targets. Its list filter and selectComputer default
 * both favour the Cpc computer. The constructor registers the tab with the LicenseModel and
 * removes it again on dispose. License updates retitle the help area and show or hide its last
 * line and start button according to hosted-backup authorization. The help area is built only for
 * a non-null selection, and its widget fields are reset to null when it is disposed, so every
 * later use checks them first.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.task.settings.SettingsAccountLicensePortlet;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.SkinProperties;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DestinationsOnlineTab extends AbstractDestinationsTab implements IModelObserver {

    /**
     * Null until createHelpComposite runs, and reset to null when the help composite is disposed.
     */
    private Button startBackupButton;

    private CPGridFormBuilder topRightForm;
    private Label topRightLogo;

    // bottom panel
    private Label title;
    /**
     * Text naming the selected computer, shown beside the start button only when the license
     * allows hosted backup.
     */
    private Label line3;
    private CPGridFormBuilder helpForm;
    /**
     * Created only on consumer clients.
     */
    private SettingsAccountLicensePortlet licensePortlet;

    public DestinationsOnlineTab(Composite parent) {
        super(parent, "Destinations.Online");

        final DestinationsOnlineTab self = this;

        // observe the license model so the help can be refreshed when it changes
        LicenseModel.getInstance().addObserver(this);
        // Pairs with the registration above so the singleton LicenseModel stops notifying this tab
        // once it is disposed.
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                LicenseModel.getInstance().removeObserver(self);
            }
        });
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        // Checks run in order, so exclusions win over inclusions: a host that is also self is
        // excluded. For example, a consumer's own non-Cpc, non-host computer returns false; on a
        // non-consumer client it is excluded only when autoOfferSelf is on.
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // exclude child computers
                if (c.isChild()) {
                    return false;
                }

                // exclude computers that aren't available targets
                if (!c.isAvailableTarget()) {
                    return false;
                }

                // exclude self
                if (c.isSelf()) {
                    return false;
                }

                // always include lorbetec central or the host
                if (c.isCpc() || c.isHost()) {
                    return true;
                }

                // exclude all others for consumer ... only lorbetec central/host are available on the consumer
                // client
                boolean consumer = AppModel.getInstance().isConsumer();
                if (consumer) {
                    return false;
                }

                // exclude mine if auto offer self
                boolean autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();
                if (autoOfferSelf) {
                    return !c.isOwn();
                } else {
                    return true;
                }
            }
        };
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);
        if (this.startBackupButton != null && !this.startBackupButton.isDisposed()) {
            this.startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        // Without a selection nothing is built and null is returned.
        if (selectedComputer == null) {
            // only set when a computer is selected
            return null;
        }

        final DestinationsOnlineTab self = this;
        AppComposite help = new AppComposite(this.bottom, this.getId(), SWT.NONE);
        // Clearing these fields on dispose makes handleModelUpdate and handleComputerSelected skip
        // widgets that no longer exist.
        help.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.helpForm = null;
                self.title = null;
                self.line3 = null;
                self.startBackupButton = null;
            }

        });
        this.helpForm = new CPGridFormBuilder(help);
        // The help form is placed into the base tab's bottomForm.
        this.bottomForm.layout(this.helpForm).fill(true, false);

        this.title = this.helpForm.createLabel();
        this.title.setFont(CPFont.TASK_TAB);
        Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();
        this.title.setForeground(themeFontColor);

        boolean consumer = AppModel.getInstance().isConsumer();
        if (consumer) {
            // The license portlet spans both columns of the help form and appears only for
            // consumers.
            this.licensePortlet = new SettingsAccountLicensePortlet(this.helpForm.getComposite(), this, false);
            this.helpForm.layout(this.licensePortlet).fill(true, false).span(2);
        }

        this.line3 = this.helpForm.createLabel("Destinations.Online.helpDescription3",
                                              selectedComputer.getDisplayName());

        this.startBackupButton = this.helpForm.createButton("button.startBackup");
        this.startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }

        });

        // Only consumers get a title here; on other clients the title label stays empty.
        if (consumer) {
            String txt = getString("Destinations.Online.helpTitle", selectedComputer.getDisplayName());
            this.title.setText(txt);
        }
        // Applies the current license state at once instead of waiting for a license change event.
        this.handleModelUpdate(LicenseModel.getInstance());

        this.helpForm.layout().compact().columns(2).spacing(4, 15);
        this.helpForm.layout(this.title).fill(true, false).span(2);
        // line3 sits in the first column with the start button beside it in the second.
        this.helpForm.layout(this.line3).align(-1, SWT.CENTER);

        return help;
    }

    @Override
    public void selectComputer(long guid) {
        // A guid of 0 means no computer was named, so LorbeTec Central is selected by default.
        if (guid == 0L) {
            // For example, selectComputer(0) selects the Cpc computer's guid rather than no
            // computer.
            guid = SocialNetworkModel.getInstance().getCpc().getGuid();
        }
        super.selectComputer(guid);
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        this.topRightForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.topRightForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        this.topRightLogo = this.topRightForm.createLabel();
        this.topRightForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
        this.topRightForm.layout(this.topRightLogo).align(SWT.LEFT, SWT.CENTER);
        this.layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel computer) {
        // The logo appears only on a consumer client with the Cpc computer selected; any other
        // case clears the image.
        if (computer != null && computer.isCpc() && AppModel.getInstance().isConsumer()) {
            Image img = CPImage.getImage("lorbetec_plus_cloud");
            this.topRightLogo.setImage(img);
        } else {
            this.topRightLogo.setImage(null);
        }
    }

    public void handleModelUpdate(LicenseModel model) {
        // Does nothing unless a consumer client has LorbeTec Central selected and the help
        // section exists.
        if (getSelected() != null && getSelected().isCpc() && AppModel.getInstance().isConsumer() && this.title != null) {
            String helpTitle = getString("Destinations.Online.helpTitle", getSelected().getDisplayName());
            this.title.setText(helpTitle);

            // Hosted-backup authorization decides whether line3 and the start button are included
            // in the help layout; the tab is then laid out again so the change shows.
            boolean auth = model.isAuthorized(C42PermissionBackup.Backup.HOSTED);
            this.helpForm.layout(this.line3).include(auth);
            this.helpForm.layout(this.startBackupButton).include(auth);
            this.layout(true, true);
        }
    }

}
