/*
 * Builds the SWT panel where a user either registers a new account or signs in to an existing one,
 * and drives that exchange with the service. The constructor lays out a header, two radio buttons
 * and two alternative sub-forms, then calls reset, which clears the fields and uses the
 * LicenseModel to choose which form, title and enabled state to show, and finally loadState, which
 * restores values saved before an upgrade. Field edits and the submit button reach the panel as
 * FormEvents; submit validates locally and sends a LoginRequestMessage, and receiveMessage either
 * fires LoginSuccessEvent or passes errors to showErrors, which may resubmit automatically.
 * License model changes also run reset, through handleModelUpdate.
 */
package com.ixlatra.desktop.view;

import static com.renrilin.utils.LangUtils.hasValue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPErrors.Error;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.KeyText;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.desktop.utils.Errors.DesktopError;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.view.HideablePanel;
import com.renrilin.utils.Os;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * The panel is its own model observer and its own form listener, so license changes, field edits
 * and submit clicks all end in reset, isFormReady or submit on this instance.
 */
public class LoginPanel extends HideablePanel implements IModelObserver, FormEvent.Listener {

    private static final Logger log = LoggerFactory.getLogger(LoginPanel.class.getName());

    /**
     * Pixel width given to the single-line inputs and to the new-account password prompt, so both
     * columns line up.
     */
    private static final int FIELD_WIDTH = 250;
    /**
     * Caps automatic resubmits after a retryable login error. Starting from 0, showErrors retries
     * at counts 0, 1 and 2, so the count reaches 3; a fourth failure fails the 3 < 3 check and the
     * errors are shown.
     */
    private static final int MAX_REATTEMPTS = 3;

    /**
     * Passed as the receiver in Services.sendRequest, so responses to this panel's login requests
     * reach receiveMessage.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private final UserModel user;
    private final LicenseModel license;
    /**
     * Read once from the service config; reset combines it with the license state to decide
     * whether the panel is waiting for the model after an automatic login.
     */
    private final boolean autoLogin;
    /**
     * Read once from config; supplies the default server address and registration key that
     * clearFields and reset put back into the fields.
     */
    private final AuthorityLocation authority;

    private final CPGridFormBuilder form;
    private final Label headerTitleLabel;
    private final Label headerMessageLabel;
    private final Button newRadio;
    private final Button existingRadio;

    private final CPGridFormBuilder newAccountForm;
    private final Text firstName;
    private final Text lastName;
    private final Text newUsername;
    private final PasswordPrompt newPassword;
    private final KeyText registrationKey;
    private final Label serverAddressLabel;
    private final Text serverAddress;
    /**
     * Empty third cell on the login form's address row, kept so it can be hidden or shown together
     * with the address label and field.
     */
    private final Label serverAddressSkipLabel;

    private final GridFormBuilder loginForm;
    private final Text loginUsername;
    private final Text loginPassword;
    private final Text loginServerAddress;

    private final GridFormBuilder comfortForm;

    private final SubmitForm submitForm;

    /**
     * Set back to 0 only by a user-started submit (retry false); incremented on the UI thread just
     * before each automatic resubmit.
     */
    private int reattemptTries = 0;

    public LoginPanel(Composite parent) {
        super(parent);

        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

        final AppModel appModel = AppModel.getInstance();
        final ServiceConfig sc = appModel.getConfigModel().getConfig();
        final boolean lAutoLogin = sc.serviceUI.autoLogin.getValue();
        final AuthorityLocation lAuth = sc.servicePeer.authority.getValue();
        Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();
        this.autoLogin = lAutoLogin;
        this.user = appModel.getUser();
        this.license = appModel.getLicenseModel();
        // Registers the panel with the license model so handleModelUpdate runs, and through it
        // reset, whenever login state changes.
        license.addObserver(this);
        this.authority = lAuth;

        // Address fields are shown when no authority address is configured, or in the enterprise
        // edition unless the authority asks to hide it; e.g. a non-enterprise build with a
        // configured address hides them.
        final boolean showAddress = !hasValue(authority.getAddress()) || (AppModel.getInstance().isEnterprise() && !authority.isHideAddress());

        form = new CPGridFormBuilder(this);

        // Linux gets tighter spacing and a smaller top margin than other systems.
        if(SystemProperties.isOs(Os.Linux))
            form.layout().columns(2).spacing(4).margin(75, 10, 75, 0);
        else
            form.layout().columns(2).margin(76, 40, 75, 0).spacing(8);

        // Header label

        headerTitleLabel = form.createLabel();
        headerTitleLabel.setFont(CPFont.LOGIN_TITLE);
        headerTitleLabel.setForeground(themeFontColor);
        form.layout(headerTitleLabel).fill(true, false).span(2);

        headerMessageLabel = form.createLabel();
        headerMessageLabel.setFont(CPFont.LOGIN_SAFE_HEADER);
        form.layout(headerMessageLabel).fill(true, false).span(2).indent(2, 0);

        // Account Choice

        final int INDENT = 6;

        // Register is selected by default; the business edition switches to sign-in near the end
        // of the constructor.
        newRadio = form.createRadioButton();
        newRadio.setText( getString("option.register") );
        newRadio.setSelection(true);
        newRadio.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Switching modes calls reset, which clears entered values and swaps the visible
                // sub-form.
                reset();
            }
        });
        form.layout(newRadio).indent(21, 10);

        existingRadio = form.createRadioButton();
        existingRadio.setText( getString("option.login") );
        existingRadio.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reset();
            }
        });
        form.layout(existingRadio).fill(true, false).indent(0, 10);

        // New Account

        newAccountForm = form.createForm(2);
        newAccountForm.layout().spacing(CPLayout.SPACING_BUTTONS).margin(15, 15, 15, 0);
        form.layout(newAccountForm).indent(INDENT, 0).span(2);

        newAccountForm.createLabel("firstName");
        firstName = newAccountForm.createTextInput(FIELD_WIDTH);

        newAccountForm.createLabel("lastName");
        lastName = newAccountForm.createTextInput(FIELD_WIDTH);

        // Uses the label key "username" in the enterprise edition and "email" otherwise.
        newAccountForm.createLabel(getUsernameLabel());
        newUsername = newAccountForm.createTextInput(FIELD_WIDTH);

        Label passwd = newAccountForm.createLabel("password");
        newAccountForm.layout(passwd).align(-1, SWT.TOP).indent(-1, 8);
        newPassword = newAccountForm.createPasswordPrompt();
        // Caps new passwords at 128 characters.
        newPassword.setMaxChars(128);
        newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        newAccountForm.layout(newPassword).size(FIELD_WIDTH, -1);

        // The key field is shown when no key is configured, or always in a development environment
        // so a configured key can still be seen and edited.
        final boolean showRegKey = !hasValue(authority.getRegistrationKey()) || SystemProperties.isDevEnv();
        // Only the enterprise edition gets a key field; otherwise registrationKey stays null, and
        // every later use checks for null first.
        if ( AppModel.getInstance().isEnterprise() && showRegKey ) {
            newAccountForm.createLabel("registrationKey");
            registrationKey = new KeyText(newAccountForm.getComposite());
            if ( hasValue(authority.getRegistrationKey()) ) {
                registrationKey.setKey(authority.getRegistrationKey());
            }
            registrationKey.addListeners(this);
        } else {
            registrationKey = null;
        }

        // The new-account and login address fields are both created under showAddress, so both are
        // null or both exist; later checks rely on this.
        if (showAddress) {
            newAccountForm.createLabel("serverAddress");
            serverAddress = newAccountForm.createTextInput(FIELD_WIDTH);
            if (hasValue(authority.getAddress())) {
                SWTUtil.setText(serverAddress, authority.getFullAddress());
            }
        } else {
            serverAddress = null;
        }

        // Hooks field edits so each change sends a ModifyEvent, which re-runs isFormReady to
        // enable or disable submit.
        newAccountForm.addListeners(this);

        // Login

        loginForm = form.createForm(3);
        loginForm.layout().spacing(CPLayout.SPACING_BUTTONS).margin(15, 15, 15, 0);
        form.layout(loginForm).indent(INDENT, 0).span(2);

        loginForm.createLabel(getUsernameLabel());
        loginUsername = loginForm.createTextInput(FIELD_WIDTH);
        loginForm.layout(loginUsername);
        // Fills the third cell of the username row so the password row starts in the first column.
        loginForm.skip();

        loginForm.createLabel("password");
        loginPassword = loginForm.createPasswordInput();
        loginForm.layout(loginPassword).fill(true, false);

        // Only non-enterprise editions offer password recovery; the enterprise edition fills that
        // cell with a skip so the grid stays aligned.
        if ( !AppModel.getInstance().isEnterprise() ) {
            final String passwordUrl = appModel.getConfigModel().getUrl("url.recoverPassword");
            final Link forgotPassword = loginForm.createLink("forgotPassword", passwordUrl);
            forgotPassword.setForeground(CPColor.FADED_TEXT);
            forgotPassword.setFont(CPFont.SMALL);
            forgotPassword.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Opens the selected link target with the system's default program, outside
                    // the application.
                    Program.launch(e.text);
                }
            });
        } else {
            loginForm.skip();
        }

        if (showAddress) {
            serverAddressLabel = loginForm.createLabel("serverAddress");
            loginServerAddress = loginForm.createTextInput();
            if (hasValue(authority.getAddress())) {
                SWTUtil.setText(loginServerAddress, authority.getFullAddress());
            }
            loginForm.layout(loginServerAddress).fill(true, false);
            // The skip is kept so reset can hide it along with the address label and field.
            serverAddressSkipLabel = loginForm.skip();
        } else {
            serverAddressLabel = null;
            loginServerAddress = null;
            serverAddressSkipLabel = null;
        }

        // In the enterprise edition, shows the user's organisation name across the remaining two
        // columns when one is known.
        if ( AppModel.getInstance().isEnterprise() && hasValue(user.getOrgName()) ) {
            loginForm.createLabel("licensedTo");
            Label lbl = loginForm.createLabel();
            lbl.setText(user.getOrgName());
            loginForm.layout(lbl).span(2);
        }

        loginForm.addListeners(this);

        // Comfort Help Additional Message

        if (AppModel.getInstance().isConsumer()) {

            comfortForm = form.createForm("comfortHelp", 1);

            newAccountForm.layout(comfortForm).span(2).indent(2, 6).fill(true,  false);
            comfortForm.layout().compact().spacing(8, 8);

            Label lbl = comfortForm.createLabel("title");
            lbl.setFont(CPFont.getBold("font.login.safeHeader"));
            lbl.setForeground(themeFontColor);

            TextComposite txt = comfortForm.createTextComposite("line1");
            comfortForm.layout(txt).fill(true, false);

            txt = comfortForm.createTextComposite("line2");
            comfortForm.layout(txt).fill(true, false);

            txt = comfortForm.createTextComposite("line3");
            comfortForm.layout(txt).fill(true, false);
        } else {
            comfortForm = null;
        }

        // Submit button

        submitForm = form.createSubmitRow("submit", SubmitForm.CancelMode.NONE);
        form.layout(submitForm).fill(true, false).indent(INDENT, 0).span(2);
        submitForm.addListeners(this);

        // Shows any pending reauthorization warning before reset runs; reset shows it again after
        // resetting the submit row.
        updateReauthorizeError();
        // Business users register elsewhere, so the panel starts in sign-in mode and reset later
        // hides both radio buttons.
        if (AppModel.getInstance().isBusiness()) {
            newRadio.setSelection(false);
            existingRadio.setSelection(true);
        }

        // Goes through the same guard as later license updates, then runs reset.
        handleModelUpdate(license);

        // Runs reset again directly, because handleModelUpdate can return without resetting while
        // submit is loading.
        reset();

        // Called last, so reset's clearFields does not wipe the values it restores.
        loadState();
    }

    /**
     * Reads the reauthorize reason from AppModel and, if one is set, shows a warning built from
     * the application name and the text for "Error.Reauthorize." plus the enum constant's name.
     */
    private void updateReauthorizeError() {
        final Enum reauthorizeError = AppModel.getInstance().getReauthorizeError();
        if (reauthorizeError != null) {
            final String appName = CPText.getAppName();
            final String error = CPText.getString("Error.Reauthorize." + reauthorizeError.name());
            submitForm.showWarning("Error.Reauthorize", appName, error);
        }
    }

    /**
     * Label key for the username rows; also matches the validation message chosen for a blank
     * username.
     */
    private String getUsernameLabel() {
        return AppModel.getInstance().isEnterprise() ? "username" : "email";
    }

    /**
     * Finds text through a chain of keys, most specific first: edition-specific panel key
     * (business or enterprise), then the "proclient" panel key for every non-consumer edition,
     * then the plain panel key, then the bare key. A result that both starts and ends with "!"
     * counts as missing and moves to the next key.
     */
    @Override
    public String getString(String key, Object... objects) {

        // A blank key returns the key wrapped in exclamation marks, the same form the lookup uses
        // for missing text.
        if (!hasValue(key))
            return "!" + key + "!";

        // this hack gives me keys without LoginPanel, prefix for the popup for
        // instance:
        if (key.startsWith("!"))
            return key.substring(1);

        com.renrilin.i18n.Text txt = com.renrilin.i18n.Text.getInstance();

        if (!AppModel.getInstance().isConsumer()) {
            if (AppModel.getInstance().isBusiness()) {
                String str = txt.getString(getId() + "." + CPText.OrgTypeCode.BUSINESS + "." + key, objects);
                if (!str.startsWith("!") || !str.endsWith("!"))
                    return str;
            } else if (AppModel.getInstance().isEnterprise()) {
                String str = txt.getString(getId() + "." + CPText.OrgTypeCode.ENTERPRISE + "." + key, objects);
                if (!str.startsWith("!") || !str.endsWith("!"))
                    return str;
            }
            String str = txt.getString(getId() + "." + "proclient" + "." + key, objects);
            if (!str.startsWith("!") || !str.endsWith("!"))
                return str;
        }

        // Consumer editions start here; the bare key is used when the panel-prefixed key is
        // missing.
        String result = txt.getString(getId() + "." + key, objects);
        if (result.startsWith("!") && result.endsWith("!"))
            result = txt.getString(key, objects);

        return result;
    }

    /**
     * While a submit is loading, updates are ignored unless the user is logged in and all models
     * are loaded, so a half-finished login cannot reset the form mid-request.
     */
    public void handleModelUpdate(LicenseModel model) {
        // don't let login change during load
        if (submitForm.isLoading()) {
            if (!license.isLoggedIn() || !AppModel.getInstance().isModelsLoaded()) {
                return;
            }
        }
        reset();
    }

    /**
     * Rebuilds the whole visible state from the license and radio selection: clears fields, picks
     * mode, title, visible form, prefilled username, enabled fields and the submit state, then
     * lays out and refocuses.
     */
    public void reset() {
        clearFields();

        // True after an automatic login has authenticated but authorization has not arrived yet;
        // the password and submit are then disabled and the submit row shows loading.
        final boolean waitingForModel = license.isAuthenticated() && autoLogin && !license.isAuthorized();
        // An authenticated user is always put in sign-in mode, whatever radio was selected.
        final boolean newAccount = newRadio.getSelection() && !license.isAuthenticated();
        // The radio buttons are hidden for the business edition and once authenticated, since
        // there is then nothing to choose.
        final boolean show = !AppModel.getInstance().isBusiness() && !license.isAuthenticated();
        existingRadio.setSelection(!newAccount);
        form.layout(existingRadio).include(show);
        newRadio.setSelection(newAccount);
        form.layout(newRadio).include(show);

        final String appName = CPText.getAppName();
        final String title;
        if (license.isAuthenticated()) {
            title = getString("title.login", appName);
        } else if (existingRadio.getSelection()) {
            title = getString("title.setup.existing", appName);
        } else {
            title = getString("title.setup.register", appName);
        }
        headerTitleLabel.setText(title);
        // Message key comes from the form builder's lookup, not from this panel's getString chain.
        final String message = form.getString(license.isAuthenticated() ? "message.login" : "message.setup", appName);
        headerMessageLabel.setText(message);

        SWTUtil.setVisible(newAccountForm.getComposite(), newAccount);
        SWTUtil.setVisible(loginForm.getComposite(), !newAccount);
        if (comfortForm != null) {
            SWTUtil.setVisible(comfortForm.getComposite(), newAccount);
        }

        // Prefers the username from the license, falls back to the user model, and drops values
        // that AuthorityLocation reports as missing parameters.
        String username = license.getUsername();
        if (!hasValue(username)) {
            username = user.getUsername();
        }
        if (AuthorityLocation.isMissingParam(username)) {
            username = null;
        }
        if (hasValue(username)) {
            // A username that came from authority config also fills the register form; otherwise
            // only sign-in gets it.
            if (user.isUsernameFromAuthorityLocationConfig()) {
                SWTUtil.setText(newUsername, username);
                SWTUtil.setText(loginUsername, username);
            } else {
                SWTUtil.setText(loginUsername, username);
            }
        }

        if (registrationKey != null) {
            if (hasValue(authority.getRegistrationKey())) {
                registrationKey.setKey(authority.getRegistrationKey());
            }
        }

        // Once authenticated, the username and server address are fixed and only the password can
        // be entered.
        loginUsername.setEnabled(!license.isAuthenticated());
        if (serverAddress != null) {
            // serverAddress belongs to newAccountForm, not loginForm; the include call is still
            // made through loginForm's layout builder.
            loginForm.layout(serverAddress).include(!license.isAuthenticated());
        }
        if (serverAddressLabel != null) {
            loginForm.layout(serverAddressLabel).include(!license.isAuthenticated());
            loginForm.layout(loginServerAddress).include(!license.isAuthenticated());
            loginForm.layout(serverAddressSkipLabel).include(!license.isAuthenticated());
        }
        // While waiting for the model, the password is locked so it cannot change under the
        // running login.
        loginPassword.setEnabled(!waitingForModel);
        if (loginServerAddress != null) {
            loginServerAddress.setEnabled(!license.isAuthenticated());
        }

        if (newAccount) {
            // Full message keys, with the panel prefix included.
            submitForm.setSubmitButtonName("LoginPanel.submit.newAccount");
        } else {
            submitForm.setSubmitButtonName("LoginPanel.submit.signin");
        }

        submitForm.reset();
        // Resets the submit row first so its enabled state and loading display are set after any
        // earlier state is cleared.
        submitForm.setEnabled(isFormReady() && !waitingForModel);

        updateReauthorizeError();

        if (waitingForModel)
            submitForm.setLoading();

        // Needed because include and visibility changes above only take effect after a new layout.
        layoutParent();
        setFocus();
    }

    @Override
    public boolean setFocus() {
        // SWT asks the parents of a disposed focus control to take the focus, this panel too while it is disposed
        if (newRadio.isDisposed()) {
            return false;
        }
        // Focus goes to the first empty step: first name when registering, username when not
        // authenticated and the username is empty, else the password.
        final boolean newAccount = newRadio.getSelection() && !license.isAuthenticated();
        if (newAccount) {
            return firstName.setFocus();
        } else {
            if (!license.isAuthenticated() && !hasValue(loginUsername.getText())) {
                return loginUsername.setFocus();
            } else {
                return loginPassword.setFocus();
            }
        }
    }

    /**
     * Returns "" when there is no key field, so callers never get null.
     */
    private String getRegistrationKey() {
        return registrationKey != null ? registrationKey.getKey() : "";
    }

    private boolean isLoginSelected() {
        return existingRadio == null || existingRadio.getSelection();
    }

    /**
     * Writes the same host into both address fields, e.g. the master address from a slave-cluster
     * error.
     */
    public void setServerAddress(String addressHost) {
        SWTUtil.setText(serverAddress, addressHost);
        SWTUtil.setText(loginServerAddress, addressHost);
    }

    /**
     * Empties user-typed values, puts back the configured authority address, and then copies an
     * address from one form's field into the other's if only one has text.
     */
    public void clearFields() {

        SWTUtil.setText(firstName, "");
        SWTUtil.setText(lastName, "");
        SWTUtil.setText(newUsername, "");
        newPassword.clear();

        SWTUtil.setText(loginPassword, "");

        if (registrationKey != null) {
            registrationKey.setKey("");
        }
        if (serverAddress != null && hasValue(authority.getAddress())) {
            SWTUtil.setText(serverAddress, authority.getFullAddress());
        }
        if (loginServerAddress != null && hasValue(authority.getAddress())) {
            SWTUtil.setText(loginServerAddress, authority.getFullAddress());
        }

        if ((loginServerAddress != null) && (serverAddress != null)) {
            // try to be helpful
            if (!hasValue(loginServerAddress.getText()) && hasValue(serverAddress.getText())) {
                SWTUtil.setText(loginServerAddress, serverAddress.getText());
            }
            if (!hasValue(serverAddress.getText()) && hasValue(loginServerAddress.getText())) {
                SWTUtil.setText(serverAddress, loginServerAddress.getText());
            }
        }
    }

    /**
     * Reads the username from whichever form the radio selection points to.
     */
    private String getUsername() {
        if (isLoginSelected()) {
            return SWTUtil.getText(loginUsername);
        } else {
            return SWTUtil.getText(newUsername);
        }
    }

    /**
     * Trims the sign-in password but not the new one; in a development environment an empty field
     * falls back to the DevAutoForm password.
     */
    private String getPassword() {
        final String password;
        if (isLoginSelected()) {
            password = loginPassword.getText().trim();
        } else {
            password = newPassword.getPassword();
        }
        if (!hasValue(password) && SystemProperties.isDevEnv()) {
            return DevAutoForm.PASSWORD;
        } else {
            return password;
        }
    }

    /**
     * Always reads the new-account prompt, whatever mode is selected, with the same development
     * fallback as getPassword.
     */
    private String getNewPassword() {
        final String password = newPassword.getPassword();
        if (!hasValue(password) && SystemProperties.isDevEnv()) {
            return DevAutoForm.PASSWORD;
        } else {
            return password;
        }
    }

    /**
     * Returns null when the active form has no address field.
     */
    private String getServerAddress() {
        if (isLoginSelected()) {
            if (loginServerAddress != null) {
                return SWTUtil.getText(loginServerAddress);
            }
        } else {
            if (serverAddress != null) {
                return SWTUtil.getText(serverAddress);
            }
        }
        return null;
    }

    /**
     * Decides whether submit is enabled. Sign-in needs username, password and address;
     * registration also needs both names in the consumer edition and a valid registration key when
     * the key field exists.
     */
    private boolean isFormReady() {
        final boolean firstNameEntered = AppModel.getInstance().isConsumer() ? hasValue(firstName.getText()) : true;
        final boolean lastNameEntered = AppModel.getInstance().isConsumer() ? hasValue(lastName.getText()) : true;
        final boolean usernameEntered = hasValue(getUsername());
        final boolean passwordEntered = hasValue(getPassword());
        final boolean registrationKeyEntered = registrationKey != null ? CPValidation.isValidRegistrationKey(getRegistrationKey()) : true;
        // Checking serverAddress for null covers both modes, because both address fields are
        // created together.
        final boolean serverAddressEntered = serverAddress != null ? hasValue(getServerAddress()) : true;

        if (isLoginSelected()) {
            return usernameEntered && passwordEntered && serverAddressEntered;

        } else {
            return firstNameEntered && lastNameEntered && usernameEntered && passwordEntered && registrationKeyEntered
                    && serverAddressEntered;
        }
    }

    /**
     * Always returns true, overriding the login panel's show parameter.
     */
    @Override
    public boolean hide() {
        return true;
    }

    /**
     * Runs on a user submit (retry false) or an automatic resubmit (retry true); does nothing
     * while the form is incomplete.
     */
    private void submit(boolean retry) {
        if (!isFormReady()) {
            return;
        }

        // Only a user-started submit clears the retry count, so automatic resubmits keep counting
        // towards MAX_REATTEMPTS.
        if (!retry) {
            reattemptTries = 0;
        }

        // The register flag is the inverse of sign-in mode; the key is "" when there is no key
        // field.
        final LoginRequestMessage request = new LoginRequestMessage(
                firstName.getText(), lastName.getText(),
                getUsername(), getPassword(),
                !isLoginSelected(),
                getRegistrationKey(),
                getServerAddress());

        // Local errors are shown with empty properties and no request is sent.
        final Set<Error> errors = validateLoginForm(request);
        if (!errors.isEmpty()) {
            showErrors(errors, new Properties());
            return;
        }

        // Switches the submit row to loading before sending, which also makes handleModelUpdate
        // ignore most license updates until the reply.
        submitForm.setLoading();
        log.info("LOGIN REQUEST: " + request);
        Services.getInstance().sendRequest(request, responseProxy);
        layout(true, true);
    }

    /**
     * Stores the current entries, except passwords, in DesktopProperties so loadState can refill
     * the form after an upgrade restart.
     */
    private void saveState() {

        log.info("Login - save state for better upgrade experience.");
        Properties props = new Properties();
        // Written as "true" or "false" so loadState can read it back with getRequiredBoolean.
        props.setProperty("register", "" + (!isLoginSelected()));

        if (hasValue(firstName.getText())) {
            props.setProperty("firstName", firstName.getText());
        }
        if (hasValue(lastName.getText())) {
            props.setProperty("lastName", lastName.getText());
        }
        if (hasValue(getUsername())) {
            props.setProperty("username", getUsername());
        }
        if (hasValue(getRegistrationKey())) {
            props.setProperty("regKey", getRegistrationKey());
        }
        if (hasValue(getServerAddress())) {
            props.setProperty("serverAddress", getServerAddress());
        }

        DesktopProperties.getInstance().setLogin(props);
    }

    /**
     * Restores entries saved by saveState into the form for the saved mode, then clears the saved
     * entry so it is used only once.
     */
    private void loadState() {
        PropertiesUtil props = DesktopProperties.getInstance().getLogin();
        // An empty saved set means nothing was saved; the form keeps what reset set.
        if (props.getProperties().isEmpty()) {
            return;
        }
        log.info("Login - load state following upgrade.");
        // The mode saved at upgrade time replaces the radio selection chosen by the constructor.
        boolean register = props.getRequiredBoolean("register");
        existingRadio.setSelection(!register);
        newRadio.setSelection(register);

        String v;
        String username = props.getOptional("username");
        String serverAddressValue = props.getOptional("serverAddress");

        if (register) {
            v = props.getOptional("firstName");
            if (hasValue(v)) {
                SWTUtil.setText(firstName, v);
            }
            v = props.getOptional("lastName");
            if (hasValue(v)) {
                SWTUtil.setText(lastName, v);
            }
            if (hasValue(username)) {
                SWTUtil.setText(newUsername, username);
            }
            v = props.getOptional("regKey");
            if (hasValue(v)) {
                registrationKey.setKey(v);
            }
            if (hasValue(serverAddressValue) && (serverAddress != null)) {
                SWTUtil.setText(serverAddress, serverAddressValue);
            }
        } else {
            if (hasValue(username)) {
                SWTUtil.setText(loginUsername, username);
            }
            if (hasValue(serverAddressValue) && (loginServerAddress != null)) {
                SWTUtil.setText(loginServerAddress, serverAddressValue);
            }
        }

        // Clears the saved login so a later start does not restore stale entries.
        DesktopProperties.getInstance().setLogin(null);
    }

    /**
     * On success notifies listeners with LoginSuccessEvent; otherwise passes the service's errors
     * and properties to showErrors, which may retry.
     */
    public void receiveMessage(LoginResponseMessage msg) {
        log.info("LOGIN RESPONSE: " + msg);
        if (msg.isSuccess()) {
            sendEvent(new Event.LoginSuccessEvent(this));
        } else {
            showErrors(msg.getErrors(), msg.getProperties());
        }
    }

    /**
     * Applies a slave-cluster redirect, may schedule an automatic resubmit, saves state when
     * upgrading, and otherwise shows the errors.
     */
    private void showErrors(Collection<Error> errors, Properties props) {
        if (isDisposed())
            return;

        // Error equality decides membership, so a fresh Error with the same code matches the one
        // returned.
        final boolean slaveCluster = errors.contains(new Error(CPErrors.Login.SLAVE_CLUSTER));
        if (slaveCluster) {
            // The service puts the master's host and port in the response properties; it replaces
            // both address fields before any retry.
            final String masterHostPort = props.getProperty("cpc.masterHostPort");
            if (hasValue(masterHostPort)) {
                setServerAddress(masterHostPort);
            }
        }

        // A retryable error, or a slave-cluster redirect, triggers a resubmit while the count is
        // below MAX_REATTEMPTS; once reached, the errors are shown normally.
        if (reattemptTries < MAX_REATTEMPTS) {
            boolean relogin = errors.contains(new Error(CPErrors.Login.REATTEMPT_LOGIN));
            if (relogin || slaveCluster) {
                final LoginPanel self = this;
                // The worker thread only queues the resubmit with asyncExec, so submit runs on the
                // UI thread after this call has returned; disposal is checked on both threads.
                Thread worker = new Thread("LoginWorker") {
                    @Override
                    public void run() {
                        if (!self.isDisposed()) {
                            self.getDisplay().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    if (!self.isDisposed()) {
                                        // Incremented before submit(true) because submit leaves
                                        // the count unchanged on a retry.
                                        self.reattemptTries++;
                                        self.submit(true);
                                    }
                                }
                            });
                        }
                    }
                };
                worker.start();
                // Returns without showing errors, since a resubmit is pending.
                return;
            }
        }

        // During an upgrade the entries are saved for the next start and submit stays disabled.
        final boolean upgrading = errors.contains(new Error(CPErrors.Global.UPGRADING));
        if (upgrading) {
            saveState();
        }

        submitForm.showErrors(errors);
        submitForm.setEnabled(!upgrading && isFormReady());
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        submit(false);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Re-checks completeness on every edit, so submit turns on as soon as the required fields
        // are filled.
        submitForm.setEnabled(isFormReady());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {

    }

    // Client should validate local side

    private Set<Error> validateLoginForm(LoginRequestMessage request) {
        final Set<Error> errors = new HashSet<Error>();

        // username (could be email)
        if (!hasValue(request.getUsername())) {
            if (!AppModel.getInstance().isEnterprise()) {
                errors.add(new Error(DesktopError.BLANK_USERNAME));
            } else {
                errors.add(new Error(DesktopError.BLANK_EMAIL));
            }
        }

        // Reads the password through getPassword, so the development fallback applies here too.
        final boolean passwordEntered = hasValue(getPassword());
        final String repeat = getNewPassword();

        if (!passwordEntered) {
            errors.add(new Error(DesktopError.BLANK_PASSWORD));
        } else if (request.isRegister()) {
            if (!request.getPassword().equals(repeat)) {
                errors.add(new Error(DesktopError.PASSWORD_MISMATCH));
            }
        }

        // Only checked when address fields exist; getServerAddress reads the field for the current
        // mode.
        if ((serverAddress != null) && !hasValue(getServerAddress())) {
            errors.add(new Error(DesktopError.BLANK_SERVER_ADDRESS));
        }

        if (request.isRegister()) {
            // The email format is checked only for consumer registrations, and only for a
            // non-blank username.
            if (AppModel.getInstance().isConsumer() && hasValue(request.getUsername()) && !EmailRule.isValidEmail(request.getUsername())) {
                errors.add(new Error(DesktopError.INVALID_EMAIL));
            }

            // first
            if (AppModel.getInstance().isConsumer() && !hasValue(request.getFirstName())) {
                errors.add(new Error(DesktopError.BLANK_NAME));
            }
            // last
            if (AppModel.getInstance().isConsumer() && !hasValue(request.getLastName())) {
                errors.add(new Error(DesktopError.BLANK_NAME));
            }

            // An empty key and a malformed key both give the same INVALID_REGISTRATION_KEY error.
            if (registrationKey != null) {
                if (!hasValue(request.getRegistrationKey())) {
                    errors.add(new Error(CPErrors.Login.INVALID_REGISTRATION_KEY));
                } else if (!CPValidation.isValidRegistrationKey(request.getRegistrationKey())) {
                    errors.add(new Error(CPErrors.Login.INVALID_REGISTRATION_KEY));
                }
            }
        }

        // The heading is logged once, then one line per error with its text from Errors.
        if (!errors.isEmpty())
            log.info("Log in validation failed:");
        for (Error error : errors) {
            final String msg = Errors.get(error.getId());
            log.info("  " + msg);
        }

        return errors;
    }

    /**
     * With no event classes given, the listener is registered for LoginSuccessEvent only.
     */
    @Override
    public void addListener(IListener l, Class... eventClassTypes) {
        if (eventClassTypes.length > 0)
            super.addListener(l, eventClassTypes);
        else
            super.addListener(l, Event.LoginSuccessEvent.class);
    }

    /**
     * Event types this panel fires; LoginSuccessEvent is sent from receiveMessage after a
     * successful login.
     */
    public static interface Event {

        public static class LoginSuccessEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 838994937412281649L;

            public LoginSuccessEvent(Object source) {
                super(source);
            }
        }

        public static interface Listener {
            void handleEvent(LoginSuccessEvent event);
        }
    }

    /**
     * Fallback password used by getPassword and getNewPassword only when running in a development
     * environment and the field is empty.
     */
    private interface DevAutoForm {
        public static final String PASSWORD = "asdfasdf";
    }

    /**
     * Shows the panel alone in a 700 by 600 window, setting up the text instance, fonts and a
     * fresh AppModel before the panel reads them in its constructor.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        final User user = new User();
        user.setUserId(1);
        user.setUsername("test@company.example");
        user.setOrgName("Example Org");
        new AppModel(new Properties());
        LoginPanel lp = new LoginPanel(app);
        new GridLayoutDataBuilder(lp).fill(true, true);
        app.getShell().setSize(700, 600);
        app.run();
    }
}
