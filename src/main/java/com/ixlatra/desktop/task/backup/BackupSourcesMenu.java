/*
 * Builds the popup menu for the backup sources list, whose items start actions through
 * ActionManager. Invite and share appear only in consumer mode, followed by attach archive,
 * disable inbound backup, a separator and settings. The share label carries this computer's backup
 * code, so the menu observes the own computer model and rewrites the label on updates. The
 * observer is removed when the menu is disposed, and setVisible ignores calls after that.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class BackupSourcesMenu implements IModelObserver {

    private final ComputerModel myComputer;

    private final Menu menu;
    /**
     * Invite and share are null outside consumer mode; handleModelUpdate checks share for null.
     */
    private final MenuItem invite;
    private final MenuItem share;
    private final MenuItem attach;
    private final MenuItem disable;
    private final MenuItem settings;

    public BackupSourcesMenu(Shell shell) {
        final BackupSourcesMenu self = this;
        this.myComputer = SocialNetworkModel.getInstance().getMyComputer();

        this.menu = new Menu(shell, SWT.POP_UP);

        if (AppModel.getInstance().isConsumer()) {
            this.invite = new MenuItem(this.menu, SWT.PUSH);
            this.invite.setText(CPText.getString("Backup.Sources.Menu.invite"));
            this.invite.setImage(CPImage.getImage("icon_friend"));
            this.invite.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Invite goes to the friend tab of the destinations view only when the license
                    // is a source and the destinations panel exists; otherwise it opens the invite
                    // page in the browser.
                    final boolean destinationsAvailable = LicenseModel.getInstance().isSource() && MainWindow.getInstance().getDestinationPanel() != null;
                    if (destinationsAvailable) {
                        ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                    } else {
                        ActionManager.run(new LaunchBrowserAction("url.invite", true));
                    }
                }
            });

            this.share = new MenuItem(this.menu, SWT.PUSH);
            final String code = this.myComputer.getBackupCode();
            // A missing or empty code is replaced by an empty string so the message still gets its
            // single argument.
            final Object[] args = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
            this.share.setText(CPText.getString("Backup.Sources.Menu.share", args));
            this.share.setImage(CPImage.getImage("icon_backup_code"));
            this.share.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Opens the general settings tab first, then the inbound backup dialog; the
                    // settings item below runs the same two actions.
                    ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
                    ActionManager.run(new ShowSettingsBackupInboundDialogAction());
                }
            });
        } else {
            this.invite = null;
            this.share = null;
        }

        this.attach = new MenuItem(this.menu, SWT.PUSH);
        this.attach.setText(CPText.getString("Backup.Sources.Menu.attach"));
        this.attach.setImage(CPImage.getImage("icon_folder_removable_drive"));
        this.attach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new AttachArchiveAction());
            }
        });

        this.disable = new MenuItem(this.menu, SWT.PUSH);
        this.disable.setText(CPText.getString("Backup.Sources.Menu.disable"));
        this.disable.setImage(CPImage.getImage("icon_disable"));
        this.disable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ToggleInboundBackupAction());
            }
        });

        new MenuItem(this.menu, SWT.SEPARATOR);

        this.settings = new MenuItem(this.menu, SWT.PUSH);
        this.settings.setText(CPText.getString("Backup.Sources.Menu.settings"));
        this.settings.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });

        // Observing the own computer keeps the share text current; the dispose listener ties the
        // observer's removal to the menu's lifetime.
        this.myComputer.addObserver(this);
        this.menu.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.myComputer.removeObserver(self);
            }
        });
    }

    public void setVisible(boolean visible) {
        // Calls made after the menu is disposed do nothing.
        if (!this.menu.isDisposed()) {
            this.menu.setVisible(visible);
        }
    }

    public Menu getMenu() {
        return this.menu;
    }

    public void handleModelUpdate(ComputerModel model) {
        // Updates only for the own computer's model, and only when the share item exists and is
        // not disposed; the code is substituted as in the constructor, with an empty string for a
        // missing code.
        if (this.share != null && model.isSelf() && !this.share.isDisposed()) {
            final String code = model.getBackupCode();
            final Object[] args = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
            final String txt = CPText.getString("Backup.Sources.Menu.share", args);
            this.share.setText(txt);
        }
    }
}
