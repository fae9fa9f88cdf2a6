/*
 * Provides the destinations tab for computers offered by other users. Its list filter keeps
 * computers that are not the user's own, are not the host, and are available targets.
 * createHelpComposite builds two help sections: numbered steps ending in a start-backup button,
 * and a backup-code entry whose submit button sends an AddFriendDestinationAction carrying this
 * tab as context, which handleEvent later matches on. updateTopRight keeps at most one observed
 * UserModel, the owner of the selected computer, whose display name fills the "provided by" link.
 * The editable name field drives the base tab's isModified, validate, save and revert hooks.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.actions.AddFriendDestinationAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class DestinationsFriendsTab extends AbstractDestinationsTab {

    /**
     * Owner of the currently selected computer, registered as an observed model while selected;
     * null when nothing is selected or before the first selection.
     */
    private UserModel user;
    /**
     * Created only in createHelpComposite, so it can still be null, or already disposed, when a
     * selection arrives.
     */
    private Button startBackupButton;
    private CPGridFormBuilder computerForm;
    private Label nameLabel;
    /**
     * Name editor bound to the selected ComputerModel; it is created with a null model and rebound
     * on every updateTopRight.
     */
    private ModelFormFieldText<ComputerModel> name;
    /**
     * Link showing who provides the selected computer; its text comes from
     * handleModelUpdate(UserModel), and a click opens the friends view for that user.
     */
    private Link friendName;

    public DestinationsFriendsTab(Composite parent) {
        super(parent, "Destinations.Friends");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // A computer must pass all three tests; for example, a friend's computer that is
                // not an available target is left out of the list.
                return !c.isOwn() && !c.isHost() && c.isAvailableTarget();
            }
        };
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        // Captured so the anonymous listeners below can reach the tab, since inside them "this" is
        // the listener object.
        final DestinationsFriendsTab self = this;

        AppComposite help = new AppComposite(this.bottom, this.getId(), SWT.NONE);
        String appName = CPText.getAppName();
        Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();

        // top section
        CPGridFormBuilder parentForm = new CPGridFormBuilder(help);
        // Three columns: a step number in the first, and the step text spanning the other two.
        GridFormBuilder topForm = parentForm.createForm(3);

        Label lbl = topForm.createLabel("helpTopTitle");
        topForm.layout(lbl).fill(true, false).span(3);
        lbl.setFont(CPFont.TASK_TAB);
        lbl.setForeground(themeFontColor);

        lbl = topForm.createLabel("Global.list.one");
        topForm.layout(lbl).align(-1, SWT.TOP);

        Link lnk = topForm.createLink("helpTopStep1", appName);
        lnk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // For an SWT Link, e.text is the href of the clicked anchor, or its text when
                // there is no href, so the browser opens whatever the localized step text links
                // to.
                ActionManager.run(new LaunchBrowserAction(e.text, true));
            }
        });
        topForm.layout(lnk).fill(true, false).span(2);

        lbl = topForm.createLabel("Global.list.two");
        topForm.layout(lbl).align(-1, SWT.TOP);
        lbl = topForm.createLabel("helpTopStep2", appName);
        topForm.layout(lbl).fill(true, false).span(2);

        lbl = topForm.createLabel("Global.list.three");
        topForm.layout(lbl).align(-1, SWT.CENTER);
        lbl = topForm.createLabel("helpTopStep3");
        topForm.layout(lbl).align(-1, SWT.CENTER);
        // Step three uses all three cells without spanning: number, text, then the button, which
        // is enabled and disabled by handleComputerSelected.
        this.startBackupButton = topForm.createButton("button.startBackup");
        this.startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });

        topForm.layout().compact().spacing(4, 8);
        parentForm.layout(topForm).fill(true, false);

        // bottom section
        GridFormBuilder bottomForm = parentForm.createForm(4);
        Label bottomLbl = bottomForm.createLabel("helpBottomTitle", appName);
        bottomForm.layout(bottomLbl).fill(true, false).span(4);
        bottomLbl.setFont(CPFont.TASK_TAB);
        bottomLbl.setForeground(themeFontColor);

        bottomLbl = bottomForm.createLabel("Global.list.bullet");
        bottomForm.layout(bottomLbl).align(-1, SWT.TOP);

        // When the user's own computer has a backup code, the app name and that code are inserted
        // into the help text; otherwise a single empty argument is passed.
        String code = SocialNetworkModel.getInstance().getMyComputer().getBackupCode();
        Object[] objects;
        if (LangUtils.hasValue(code)) {
            objects = new Object[] { appName, code };
        } else {
            objects = new Object[] { "" };
        }

        Link link = bottomForm.createLink("helpBottomStep1", objects);
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the General settings tab first, then the inbound backup dialog on top of
                // it.
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });
        bottomForm.layout(link).fill(true, false).span(3);

        bottomLbl = bottomForm.createLabel("Global.list.bullet");
        bottomForm.layout(bottomLbl).align(-1, SWT.CENTER);
        bottomLbl = bottomForm.createLabel("helpBottomStep2", appName);
        bottomForm.layout(bottomLbl).fill(true, false);
        final Text backupCodeText = bottomForm.createTextInput();
        bottomForm.layout(backupCodeText).fill(true, false);
        // Upper-cases input as it is typed, so the submitted code is always in upper case.
        new TextFilter(backupCodeText).setToUpper(true);

        final Button destCodeButton = bottomForm.createButton("button.startBackup");
        destCodeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Puts the form into its loading state before the request; handleEvent clears it
                // either by showing errors or by moving to the backup view.
                self.submitForm.setLoading();
                String lCode = SWTUtil.getText(backupCodeText);
                // Passing self as the context lets handleEvent pick out the response to this
                // request by identity.
                ActionManager.run(new AddFriendDestinationAction(lCode, self));
            }
        });
        // Starts disabled; the modify listener below enables it only while the field has a value.
        destCodeButton.setEnabled(false);

        backupCodeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                destCodeButton.setEnabled(LangUtils.hasValue(SWTUtil.getText(backupCodeText)));
            }
        });
        bottomForm.layout().compact().spacing(4, 8).margin(0, 30, 0, 0);
        parentForm.layout(bottomForm).fill(true, false);
        parentForm.layout().compact();

        layout(true, true);
        return help;
    }

    public void handleEvent(AddFriendDestinationResponseMessage msg) {
        Object requestor = msg.getContext();
        // Responses whose context is another object are ignored, so only the request sent from
        // this tab is acted on.
        if (requestor == this) {
            // No errors means the friend destination was added, so the backup view is shown;
            // otherwise the errors are shown in this tab's form.
            if (msg.getErrors().isEmpty()) {
                ActionManager.run(new ShowBackupAction());
            } else {
                this.submitForm.showErrors(msg.getErrors());
            }
        }
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);
        if (this.startBackupButton != null && !this.startBackupButton.isDisposed()) {
            // The button follows the selection: enabled for any computer, disabled when the
            // selection is cleared.
            this.startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        final DestinationsFriendsTab self = this;
        this.computerForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        this.computerForm.addListeners(this);

        this.nameLabel = this.computerForm.createLabel("Global.nameLabel");
        Text nameText = this.computerForm.createTextInput(200);
        // Caps the computer name at 30 characters in a 200-wide text field.
        new TextFilter(nameText).setMaxChars(30);
        this.name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };

        // link showing the friend who provides this destination
        this.friendName = this.computerForm.createLink();
        this.friendName.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Relies on a selected computer; updateTopRight hides this link whenever the
                // selection is null.
                ActionManager.run(new ShowFriendsAction(self.getSelected().getUserId()));
            }
        });
        this.layoutTopRightControls();
    }

    /**
     * Two columns: the label is right-aligned beside the filling name field, and the friend link
     * spans both. It is re-run after each visibility or text change so the form is laid out again.
     */
    private void layoutTopRightControls() {
        this.computerForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
        this.computerForm.layout(this.nameLabel).align(SWT.RIGHT, SWT.CENTER);
        this.computerForm.layout(this.name.getControl()).fill(true, false);
        this.computerForm.layout(this.friendName).span(2).fill(true, false);
        this.layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel lComputer) {
        // Stops observing the previous owner when the selection is cleared or now belongs to a
        // different user id; the same owner stays registered across selections.
        if (this.user != null && (lComputer == null || this.user.getUserId() != lComputer.getUserId())) {
            this.user.removeObserver(this);
            this.user = null;
        }
        // Registers the new owner and calls handleModelUpdate at once, so the link text is correct
        // before any model event arrives.
        if (this.user == null && lComputer != null) {
            UserModel newUser = UserListModel.getInstance().getUser(lComputer.getUserId());
            this.user = newUser;
            this.user.addObserver(this);
            handleModelUpdate(this.user);
        }
        this.name.setModel(lComputer);
        // The label, field and link are hidden together when there is no selection, leaving an
        // empty top-right area.
        this.nameLabel.setVisible(lComputer != null);
        this.name.getControl().setVisible(lComputer != null);
        this.friendName.setVisible(lComputer != null);
        this.layoutTopRightControls();
    }

    public void handleModelUpdate(UserModel model) {
        // Guarded because observer events can arrive before createTopRight has created the link.
        if (this.friendName != null) {
            String providerName = getString("providedBy", model.getDisplayName());
            // For non-consumer clients the text is passed through SWTUtil.unlink before display;
            // consumer clients show it as returned by getString.
            boolean proClient = !AppModel.getInstance().isConsumer();
            if (proClient) {
                providerName = SWTUtil.unlink(providerName);
            }
            SWTUtil.setText(this.friendName, providerName);
            this.layoutTopRightControls();
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        // Refreshes the name field with update(false) after the base handling; revert makes the
        // same call with true.
        this.name.update(false);
    }

    @Override
    protected boolean isModified() {
        // Reports unmodified until createTopRight has created the name field.
        return this.name != null ? this.name.isModified() : false;
    }

    @Override
    protected void save(Computer c) {
        // Copies the edited name onto the Computer being saved.
        c.setName(this.name.getValue());
    }

    @Override
    protected void revert() {
        this.name.update(true);
    }

    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        // An empty name adds a BLANK_NAME error; nothing is checked before the field exists.
        if (this.name != null && this.name.isEmpty()) {
            errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
        }
    }

}
