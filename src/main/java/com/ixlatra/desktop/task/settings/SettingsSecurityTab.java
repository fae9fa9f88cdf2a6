/*
 * Settings tab for account security: whether login requires a password, changing the account
 * password, and choosing how archive data is encrypted (account password, private data password or
 * custom key). It observes the config, license, system and user models, and each handleModelUpdate
 * overload refreshes its part of the controls from one model; revert replays all four. The
 * settings panel that creates it must be a FormEvent.Listener, and the forms forward their events
 * to it. The panel is expected to call isModified, then validate to collect errors, then save to
 * write changes into the submit event. A private data password typed into the setup dialog waits
 * in a field until save or the next system model update.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.SecurityKeyForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.config.ConfigItem;
import com.renrilin.crypto.StringHasher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SettingsSecurityTab extends AppComposite implements ISettingsTab {

    private static final Logger log = LoggerFactory.getLogger(SettingsSecurityTab.class.getName());

    // MODEL
    private final ConfigModel serviceConfig;

    private final LicenseModel licenseModel;

    private final SystemModel system;

    private final UserModel user;

    // UI
    private final CPGridFormBuilder form;

    // password
    private final CPMigFormBuilder passwordForm;

    private final Label currentPasswordLabel;

    private final Text currentPassword;

    private final Label newPasswordLabel;

    private final PasswordPrompt newPassword;

    private final Button loginRequirePassword;

    // account encryption key

    private final CPGridFormBuilder securityKeyTypeForm;

    /**
     * Pairs each key radio button with its SecurityKeyType, so setSelection and getSelection
     * translate between model values and radio state.
     */
    private final ButtonGroup<Button, SecurityKeyType> securityKeyType = new ButtonGroup<>();

    /**
     * Password returned by the setup dialog; cleared by every system model update and by save when
     * the chosen type is not PrivatePassword.
     */
    private String privateDataPasswordValue;

    private final Button accountPasswordButton;

    private final Button privateDataPasswordButton;

    private final Button customKeyButton;

    private final SecurityKeyForm customKeyForm;

    /**
     * Shown only while the server's key type is already PrivatePassword.
     */
    private final Button changeDataPassword;

    public SettingsSecurityTab(Composite tabFolder, final AppComposite parent, AppModel appModel) {
        super(tabFolder, "Settings.Security", SWT.NONE);
        AppTimer.begin(getClass().getSimpleName());

        // MODEL
        serviceConfig = appModel.getConfigModel();
        // The tab registers as observer of each model; the handleModelUpdate overloads below are
        // the per-model refresh methods.
        serviceConfig.addObserver(this);

        licenseModel = appModel.getLicenseModel();
        licenseModel.addObserver(this);

        system = appModel.getSystem();
        system.addObserver(this);

        user = UserListModel.getInstance().getMyUser();
        user.addObserver(this);

        // UI
        final SettingsSecurityTab tab = this; // needed since final objects must be accessed in anonymous listener
        // The parent must implement FormEvent.Listener, otherwise this cast throws during
        // construction.
        final FormEvent.Listener l = (FormEvent.Listener) parent;
        // Use grid layout to generate labels and controls
        form = new CPGridFormBuilder(this);
        form.addListeners(l);

        int topMargin = 15;
        if (SystemProperties.isOs(Os.Macintosh)) {
            topMargin = 5;
        }
        // Margins are 15 on each side, except a top margin of 5 on macOS.
        form.layout().columns(2).margin(15, topMargin, 15, -1).spacing(5, 5);

        loginRequirePassword = form.createCheckbox();
        // Checked by default until a config model update sets it to the inverse of autoLogin.
        loginRequirePassword.setSelection(true);
        String appName = CPText.getAppName();
        // The label text is formatted with the application name.
        Label lbl = form.createLabel("loginRequirePassword", new Object[] { appName });
        form.layout(lbl).fill(true, false);

        // PASSWORD
        StyleableGroup group = form.createStyleableGroup("password");
        group.setFillColor(CPColor._CommonColor.WHITE);
        passwordForm = new CPMigFormBuilder(group);
        passwordForm.addListeners(l);
        form.layout(group).fill(true, false).span(2);
        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);
        group.setTitle(group.getString("title"));

        currentPasswordLabel = passwordForm.createLabel("currentPassword");

        currentPassword = passwordForm.createPasswordInput();
        // TODO: constant
        TextFilter currentPasswordFilter = new TextFilter(currentPassword);
        currentPasswordFilter.setMaxChars(128);

        newPasswordLabel = passwordForm.createLabel("newPassword");

        newPassword = passwordForm.createPasswordPrompt();
        // TODO: constant
        newPassword.setMaxChars(128);
        newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        newPassword.clear();

        // ENCRYPTION KEY
        StyleableGroup group1 = form.createStyleableGroup("SecurityKeyType");
        group1.setFillColor(CPColor._CommonColor.WHITE);
        securityKeyTypeForm = new CPGridFormBuilder(group1);
        securityKeyTypeForm.addListeners(l);
        securityKeyTypeForm.layout().columns(3).margin(CPLayout.Portlet.MARGINS);
        form.layout(group1).fill(true, false).span(2);
        group1.setTitleFont(CPFont.PORTLET_TITLE);
        group1.setTitleColor(CPColor.PORTLET_TITLE);
        group1.setBorderColor(CPColor.PORTLET_BORDER);
        group1.setBorderWidth(1);
        group1.setTitle(group1.getString("title"));

        // KEY: account password
        accountPasswordButton = securityKeyTypeForm.createRadioButton();
        lbl = securityKeyTypeForm.createLabel("accountPassword");
        securityKeyTypeForm.layout(lbl).fill(true, false);
        securityKeyType.add(accountPasswordButton, SecurityKeyType.AccountPassword);

        Button helpButton = securityKeyTypeForm.createButton("helpButton");
        // The help button is placed with span(1, 4) at the right edge of the three-column grid,
        // and shown only when a browser is available and the app is a consumer edition.
        securityKeyTypeForm.layout(helpButton).span(1, 4).align(SWT.END, SWT.TOP);
        helpButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                ActionManager.run(new LaunchBrowserAction("url.helpArchiveEncryptionKey", false));
            }
        });
        securityKeyTypeForm.layout(helpButton).visible(appModel.isBrowserAvailable() && appModel.isConsumer());

        // KEY: private data password
        privateDataPasswordButton = securityKeyTypeForm.createRadioButton();
        lbl = securityKeyTypeForm.createLabel("privateDataPassword");
        securityKeyTypeForm.layout(lbl).fill(true, false);
        securityKeyType.add(privateDataPasswordButton, SecurityKeyType.PrivatePassword);
        privateDataPasswordButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Reads the key type the server currently has, not the radio state, to decide what
                // to show.
                boolean privatePassword = tab.system.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword);
                boolean custom = tab.customKeyButton.getSelection();
                tab.securityKeyTypeForm.layout(tab.customKeyForm).include(custom);
                tab.securityKeyTypeForm.layout(tab.changeDataPassword).include(privatePassword);

                // SWT also sends a selection event to a radio button being deselected, so
                // getSelection filters that out; the setup dialog opens only when switching to
                // PrivatePassword from another type, since an existing private password is changed
                // with the separate button.
                if (tab.privateDataPasswordButton.getSelection() && !privatePassword) {
                    SettingsSecuritySetupDataPasswordDialog messageBox = new SettingsSecuritySetupDataPasswordDialog(
                            tab.getShell());
                    messageBox.open();
                    String result = messageBox.getResult();
                    // An empty or cancelled dialog makes the model update restore the previous
                    // radio selection; the null result is then stored, leaving no pending
                    // password.
                    if (!LangUtils.hasValue(result)) {
                        // no password entered, restore the selection from the model
                        tab.handleModelUpdate(tab.system);
                    }
                    tab.privateDataPasswordValue = result;
                    // Tells the settings panel that something changed so it can re-check
                    // isModified.
                    FormEvent.ModifyEvent evt = new FormEvent.ModifyEvent(this);
                    l.handleEvent(evt);
                }

                tab.layout(true, true);
            }
        });

        // KEY: custom key
        customKeyButton = securityKeyTypeForm.createRadioButton();
        lbl = securityKeyTypeForm.createLabel("customKey");
        securityKeyTypeForm.layout(lbl).fill(true, false);
        securityKeyType.add(customKeyButton, SecurityKeyType.CustomKey);

        // The custom key form starts excluded from the layout and is indented 20 under its radio
        // button when shown.
        customKeyForm = new SecurityKeyForm(group1, true);
        customKeyForm.addFormListener(l);
        securityKeyTypeForm.layout(customKeyForm).include(false).span(2).indent(20, 0);

        customKeyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                boolean custom = tab.customKeyButton.getSelection();
                tab.securityKeyTypeForm.layout(tab.customKeyForm).include(custom);
                // Choosing a custom key always hides the change-data-password button.
                tab.securityKeyTypeForm.layout(tab.changeDataPassword).include(false);
                tab.layout(true, true);
            }
        });

        changeDataPassword = securityKeyTypeForm.createButton("changeDataPassword");
        securityKeyTypeForm.layout(changeDataPassword).span(3).align(SWT.CENTER, SWT.DEFAULT);
        changeDataPassword.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // Opens the change-password dialog; its outcome is not read here.
                SettingsSecurityChangeDataPasswordDialog dlg = new SettingsSecurityChangeDataPasswordDialog(tab.getShell());
                dlg.open();
            }
        });

        AppTimer.end(getClass().getSimpleName());
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // special case where we want to re-layout when we show the tab, avoid using in any other situation or
        // the layout may be out of date
        if (visible) {
            // Layout constraints are reapplied each time the tab becomes visible, then the whole
            // tree is laid out again.
            layoutControls();
            layout(true, true);
        }
    }

    @Override
    public void layoutControls() {
        form.layout(securityKeyTypeForm).indent(0, 15);
        securityKeyTypeForm.layout(customKeyForm).fill(true, false);
        form.layout(passwordForm).indent(0, 15);
        // The password group uses a MiG layout wrapping every two controls, label then input.
        passwordForm.layout().set(new CPMigLayout()).rows("").margin(CPLayout.Portlet.MARGINS).wrap(2).fill(true, false);

        passwordForm.layout(currentPasswordLabel).size("75px:pref", null);
        passwordForm.layout(currentPassword).clear().growx().margin(null, "100px", null, null);

        passwordForm.layout(newPasswordLabel).size("75px:pref", null).align(null, "top");

        // On macOS the new-password label gets extra bottom space to line up with the taller
        // prompt.
        if (SystemProperties.isOs(Os.Macintosh)) {
            // force extra space below the label
            passwordForm.layout(newPasswordLabel).margin(null, null, "8px", null);
        }
        passwordForm.layout(newPassword).size("200px:pref", null).growx();

    }

    @Override
    public void reset() {
        /* do nothing */
    }

    @Override
    public void revert() {
        // Clears both password fields, then reloads every control from the four models, dropping
        // any unsaved choice.
        SWTUtil.setText(currentPassword, "");
        newPassword.clear();
        handleModelUpdate(serviceConfig);
        handleModelUpdate(licenseModel);
        handleModelUpdate(system);
        handleModelUpdate(user);
    }

    public void handleModelUpdate(LicenseModel model) {
        // password is not shown for LDAP accounts
        form.layout(passwordForm).include(!model.isLdap());
        layout(true, true);
    }

    public void handleModelUpdate(SystemModel model) {
        // Must check what custom key settings are on the server and draw things correctly before auto loading and viewing
        SecurityKeyType type = model.getSecurityKeyType();
        boolean custom = type.equals(SecurityKeyType.CustomKey);
        securityKeyType.setSelection(type);
        securityKeyTypeForm.layout(customKeyForm).include(custom);
        customKeyForm.setSecurityKey(null);

        accountPasswordButton.setEnabled(true);
        privateDataPasswordButton.setEnabled(true);
        securityKeyTypeForm.layout(customKeyForm).include(false);
        securityKeyTypeForm.layout(changeDataPassword).include(false);
        if (type.equals(SecurityKeyType.PrivatePassword)) {
            accountPasswordButton.setEnabled(false);
            securityKeyTypeForm.layout(changeDataPassword).include(true);
        } else if (custom) {
            customKeyForm.setSecurityKey(model.getCustomDataKey());
            accountPasswordButton.setEnabled(false);
            privateDataPasswordButton.setEnabled(false);
            securityKeyTypeForm.layout(customKeyForm).include(true);
        }
        // Any password from a pending setup dialog is discarded once the model is reapplied.
        privateDataPasswordValue = null;
        layout(true, true);
    }

    /**
     * This tab never reports that a change would lose backup data.
     */
    public boolean isBackupDataLost() {
        return false;
    }

    /**
     * Adds errors only when something changed; the current password is checked against the stored
     * hash only if typed, and the new password is checked against the license's rules only when
     * the current one matches.
     */
    public void validate(Set<CPErrors.Error> errors) {
        if (!isModified()) {
            return;
        }
        // LICENSE
        String currentPasswd = currentPassword.getText().trim();
        if (LangUtils.hasValue(currentPasswd)) {
            String newPasswd = newPassword.getPassword();
            if (!StringHasher.checkPassword(currentPasswd, LicenseModel.getInstance().getPassword())) {
                errors.add(new CPErrors.Error(CPErrors.Login.INCORRECT_LOGIN_PASSWORD));
            } else if (!CPValidation.isValidPassword(newPasswd, LicenseModel.getInstance().getAuthorizeRules())) {
                errors.add(new CPErrors.Error(CPErrors.Login.INVALID_PASSWORD));
            }
        }
        SecurityKeyType type = securityKeyType.getSelection();
        if (type.equals(SecurityKeyType.CustomKey)) {
            DataKey key = customKeyForm.getSecurityKey();
            // A custom key type with no valid key from the key form is reported as an invalid
            // custom key.
            if (key == null) {
                errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY));
            }
        }
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!isModified()) {
            return;
        }
        // LICENSE
        String currentPasswd = currentPassword.getText().trim();
        if (LangUtils.hasValue(currentPasswd)) {
            String newPasswd = newPassword.getPassword();
            // hash the current password with the salt of the stored password
            byte[] salt = StringHasher.C42.getSalt(LicenseModel.getInstance().getPassword());
            String currentHash = StringHasher.C42.hash(currentPasswd, salt);
            event.changePassword(currentHash, newPasswd);
        }

        // auto login is the inverse of requiring the password
        ServiceConfig sc = event.createConfig();
        // A locked autoLogin item disables the checkbox, and then the setting is not written.
        if (loginRequirePassword.isEnabled()) {
            if (loginRequirePassword.getSelection()) {
                sc.serviceUI.autoLogin.setValue(false);
            } else {
                sc.serviceUI.autoLogin.setValue(true);
            }
        }

        // ENCRYPTION KEY
        SecurityKeyType type = securityKeyType.getSelection();
        boolean custom = type.equals(SecurityKeyType.CustomKey);
        boolean customKeyModified = custom && !LangUtils.equals(system.getCustomDataKey(), customKeyForm.getSecurityKey());
        // A changed key type sends the type with the private password (only for PrivatePassword)
        // and the key (only for CustomKey), e.g. AccountPassword to PrivatePassword gives
        // (PrivatePassword, typed password, null); an unchanged CustomKey type with a different
        // key sends only the new key.
        if (!system.getSecurityKeyType().equals(type)) {
            if (!type.equals(SecurityKeyType.PrivatePassword)) {
                privateDataPasswordValue = null; // need to clear when not private password 
            }
            DataKey customKey = null;
            if (custom) {
                customKey = customKeyForm.getSecurityKey();
            }
            event.setSecurityKeyType(type, privateDataPasswordValue, customKey);
        } else if (customKeyModified) {
            event.setSecurityKeyType(type, null, customKeyForm.getSecurityKey());
        }
    }

    @Override
    public boolean isModified() {
        // Any throwable, including the SettingModifiedException used as a shortcut, makes this
        // return true, so the whole set is submitted.
        try {
            // check all settings for modifications. if any one is modified then the entire set is submitted
            boolean autoLogin = serviceConfig.getConfig().serviceUI.autoLogin.getValue();
            // The checkbox means the inverse of autoLogin, e.g. autoLogin true with the box
            // checked gives true != false, which counts as a change.
            if (loginRequirePassword.getSelection() != !autoLogin) {
                throw new SettingModifiedException("loginRequirePassword");
            }
            boolean modified = false;
            String currentPasswd = currentPassword.getText().trim();
            String newPasswd = newPassword.getPassword();
            // A password change counts only when both the current and new fields have values.
            modified |= LangUtils.hasValue(currentPasswd) && LangUtils.hasValue(newPasswd);
            SecurityKeyType type = securityKeyType.getSelection();
            modified |= !system.getSecurityKeyType().equals(type);
            if (!modified) {
                // Custom key content is compared only when the key type itself is unchanged and is
                // CustomKey.
                if (type.equals(SecurityKeyType.CustomKey)) {
                    modified |= !LangUtils.equals(system.getCustomDataKey(), customKeyForm.getSecurityKey());
                }
            }
            return modified;
        } catch (Throwable t) {
            if (log.isTraceEnabled()) {
                log.trace(t.getMessage());
            }
            return true;
        }
    }

    // SERVICE

    public void handleModelUpdate(ConfigModel model) {
        // Reads the config from the field, not the parameter; the checkbox shows the inverse of
        // autoLogin and is disabled when the item is locked.
        ServiceConfig sc = serviceConfig.getConfig();
        ConfigItem<Boolean> autoLogin = sc.serviceUI.autoLogin;
        loginRequirePassword.setSelection(!autoLogin.getValue());
        loginRequirePassword.setEnabled(!autoLogin.isLocked());
        layout(true, true);
    }

    public void handleModelUpdate(UserModel model) {
        // Updates for users other than this one are ignored; a locked security key hides the
        // entire key type group.
        if (!model.isSelf()) {
            return;
        }
        boolean locked = model.isLockedSecurityKey();
        form.layout(securityKeyTypeForm).include(!locked);
    }

}
