/*
 * Builds the Account settings tab: a personal-details group (first and last name, username, an
 * optional email row, a change-password button and an account link), a license portlet for
 * non-business installs, and a system-info block showing the product version and this computer's
 * GUID. The tab registers with the user, license and social-network computer models, and each
 * handleModelUpdate overload copies model values into the widgets or changes which rows are shown.
 * The settings panel then drives validate, save and revert. isModified compares the widget text
 * with the UserModel, and save writes only the changed parts into the submit event's user, license
 * and config objects.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.InetAddressRule;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SettingsAccountTab extends AppComposite implements ISettingsTab {

    /**
     * The logger is named after SettingsPanel, so this tab's trace output appears under the
     * panel's logger.
     */
    private static final Logger log = LoggerFactory.getLogger(SettingsPanel.class.getName());

    /**
     * Fixed width for the left-hand labels, used in both the personal group and the system-info
     * form so their input columns line up.
     */
    private static final int LABEL_WIDTH = 70;

    private final LicenseModel licenseModel;
    private final UserModel user;
    private final SocialNetworkModel social;

    // Fields
    private final CPGridFormBuilder form;
    private final Link accountLink;

    // Personal Settings
    private final CPGridFormBuilder personalForm;
    private final CPGridFormBuilder nameForm;
    private final LabeledText firstName;
    private final LabeledText lastName;
    private final Text username;
    private final Label emailLabel;
    private final Text email;
    private final Button changePassword;

    // License/Portal settings
    private SettingsAccountLicensePortlet licensePortlet;

    // System Info
    private GridFormBuilder otherForm;
    private final Text guid;

    public SettingsAccountTab(Composite tabFolder, AppComposite parent, UserModel user,
            LicenseModel licenseModel, ConfigModel config, SocialNetworkModel social) {
        super(tabFolder, null, SWT.NONE);
        // Times construction under the class's simple name; it must be paired with the
        // AppTimer.end call at the end of the constructor.
        AppTimer.begin(getClass().getSimpleName());

        setLayout(new GridLayout());

        //  Models
        this.user = user;
        this.user.addObserver(this);
        this.licenseModel = licenseModel;
        this.licenseModel.addObserver(this);
        this.social = social;
        this.social.getMyComputer().addObserver(this);
        this.social.getCpc().addObserver(this);

        // The parent must implement FormEvent.Listener or this cast throws ClassCastException; the
        // same listener is attached to every nested form and the portlet, so form events from all
        // of them reach the parent.
        FormEvent.Listener l = (FormEvent.Listener) parent;

        // Personal Settings
        form = new CPGridFormBuilder(this);
        form.addListeners(l);
        // On Mac the top margin is 5 pixels instead of 15.
        int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
        form.layout().margin(15, topMargin, 15, -1).spacing(5, 5);
        StyleableGroup group = form.createStyleableGroup(null);
        group.setFillColor(CPColor._CommonColor.WHITE);
        personalForm = new CPGridFormBuilder(group);
        personalForm.addListeners(l);
        // Three columns: a label, then content that spans the other two.
        personalForm.layout().columns(3).margin(CPLayout.Portlet.MARGINS);
        form.layout(group).fill(true, false);

        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);
        group.setTitle(CPText.getString("Settings.Account.personal.title"));

        Label nameLabel = personalForm.createLabel("Settings.Account.personal.name");
        // Top-aligned because the name row holds a nested two-field form; on Mac it is pushed down
        // 6 pixels to line up with the text inside the fields.
        personalForm.layout(nameLabel).size(LABEL_WIDTH, -1).align(SWT.DEFAULT, SWT.TOP);
        if (SystemProperties.isOs(Os.Macintosh)) {
            personalForm.layout(nameLabel).indentY(6);
        }

        // Nested two-column form so first and last name sit side by side within the two content
        // columns.
        nameForm = personalForm.createForm(2);
        nameForm.addListeners(l);
        nameForm.layout().compact();
        personalForm.layout(nameForm).fill(true, false).span(2);

        firstName = nameForm.createLabeledText("Settings.Account.personal.firstName");
        nameForm.layout(firstName).fill(true, false);
        lastName = nameForm.createLabeledText("Settings.Account.personal.lastName");
        nameForm.layout(lastName).fill(true, false);
        if (!SystemProperties.isOs(Os.Macintosh)) {
            nameForm.layout(lastName).indentX(CPLayout.SPACING_TEXT);
        }

        // In enterprise mode the row is labelled as a username; otherwise it is labelled as an
        // email, because the username is the email.
        String userKey = AppModel.getInstance().isEnterprise() ? "Settings.Account.personal.username" : "Settings.Account.personal.email";
        personalForm.createLabel(userKey);
        username = personalForm.createTextInput();
        personalForm.layout(username).align(GridData.FILL, SWT.DEFAULT).span(2);

        // Whether this row is shown is decided later by handleModelUpdate(LicenseModel).
        emailLabel = personalForm.createLabel("Settings.Account.personal.email");
        email = personalForm.createTextInput();
        personalForm.layout(email).align(GridData.FILL, SWT.DEFAULT).span(2);

        // Leaves the label column empty so the button lines up under the inputs.
        personalForm.skip();
        changePassword = personalForm.createButton("Settings.Account.personal.changePassword");
        changePassword.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Reaches only listeners registered through addListeners.
                sendEvent(new Event.ChangePasswordEvent(SettingsAccountTab.this));
            }
        });

        accountLink = personalForm.createLink("Settings.Account.url");
        accountLink.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // For an SWT Link, event.text is the href of the anchor that was clicked, so the
                // URL comes from the localized link text.
                ActionManager.run(new LaunchBrowserAction(event.text, true));
            }
        });
        personalForm.layout(accountLink).align(SWT.RIGHT, SWT.CENTER);

        // Only non-business installs get the license portlet, placed between the personal group
        // and the system info.
        if (!AppModel.getInstance().isBusiness()) {
            licensePortlet = new SettingsAccountLicensePortlet(form.getComposite(), this, true);
            licensePortlet.addListeners(l);
            form.layout(licensePortlet).fill(true, false);
        }

        // System Info
        otherForm = form.createForm(2);
        otherForm.layout().margin(18, 10, 0, 0);
        if (SystemProperties.isOs(Os.Macintosh)) {
            otherForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        Label lbl = otherForm.createLabel("Settings.Account.license.version");
        otherForm.layout(lbl).size(LABEL_WIDTH, -1);
        lbl = otherForm.createLabel();

        String version = CPVersion.getProductVersionAndBuildVersion();
        lbl.setText(version);

        lbl = otherForm.createLabel("Settings.Account.license.guid");
        otherForm.layout(lbl).size(LABEL_WIDTH, -1);
        // Read-only; filled by handleModelUpdate(ComputerModel) when this machine's model reports.
        guid = otherForm.createTextInputReadOnly();

        AppTimer.end(getClass().getSimpleName());
    }

    /**
     * Registers each listener for ChangePasswordEvent only.
     */
    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            addListener(l, Event.ChangePasswordEvent.class);
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // Updates from other computers are ignored; string concatenation turns the GUID into
        // display text.
        if (model.isSelf()) {
            String name = "" + model.getGuid();
            SWTUtil.setText(guid, name);
        }
    }

    @Override
    public void handleModelUpdate(LicenseModel model) {
        // The email row is shown only in enterprise mode when usernames are not emails; otherwise
        // the username doubles as the email. include() only marks the rows, so the layout(true,
        // true) call below is needed for the change to take effect.
        boolean includeEmail = !licenseModel.isUsernameIsAnEmail() &&  AppModel.getInstance().isEnterprise();
        personalForm.layout(emailLabel).include(includeEmail);
        personalForm.layout(email).include(includeEmail);

        // Under LDAP the username cannot be edited and password changes are hidden.
        boolean ldap = model.isLdap();
        username.setEnabled(!ldap);
        changePassword.setVisible(!ldap);

        layout(true, true);
    }

    @Override
    public void handleModelUpdate(final UserModel model) {
        // An empty user means no data has arrived yet, so the fields keep their current text.
        if (user.isEmpty()) {
            return;
        }

        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        SWTUtil.setText(username, user.getUsername());
        SWTUtil.setText(email, user.getEmail());
    }

    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    @Override
    public boolean isModified() {
        boolean modified = false;

        modified |= isUserModified();

        if (licensePortlet != null) {
            modified |= licensePortlet.isModified();
        }

        return modified;
    }

    private boolean isUserModified() {
        boolean modified = false;

        String fname = firstName.getText();
        if (!LangUtils.hasValue(fname)) {
            fname = null;
        }
        modified |= !LangUtils.equals(fname, user.getFirstName());

        String lname = lastName.getText();
        if (!LangUtils.hasValue(lname)) {
            lname = null;
        }
        modified |= !LangUtils.equals(lname, user.getLastName());

        final String un = SWTUtil.getTextToLower(username);
        modified |= !LangUtils.equals(un, user.getUsername());
        final String em = SWTUtil.getTextToLower(email);
        modified |= !LangUtils.equals(em, user.getEmail());

        if (modified && log.isTraceEnabled()) {
            log.trace("User modifed");
        }

        return modified;
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    /**
     * Restores the portlet first, then reloads the user fields and reapplies the license-driven
     * row visibility.
     */
    @Override
    public void revert() {
        if (licensePortlet != null) {
            licensePortlet.revert();
        }
        handleModelUpdate(user);
        handleModelUpdate(licenseModel);
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (user == null || user.isEmpty()) {
            assert false : "Can't save until we have a user object.";
            return;
        }

        // With nothing changed, the event is left untouched.
        if (!isModified()) {
            return;
        }

        // A User is added to the event only when personal fields changed. Names are trimmed here,
        // although isUserModified compares them untrimmed. When usernames are emails, the email is
        // set to the username and the email field is ignored.
        if (isUserModified()) {
            final User u = event.createUser();
            String fname = firstName.getText().trim();
            u.setFirstName(fname);

            String lname = lastName.getText().trim();
            u.setLastName(lname);

            final String un = SWTUtil.getTextToLower(username);
            u.setUsername(un);
            if (!licenseModel.isUsernameIsAnEmail()) {
                final String em = SWTUtil.getTextToLower(email);
                u.setEmail(em);
            } else {
                u.setEmail(un);
            }
        }

        // The license key and the server config are each sent only if that part of the portlet
        // changed.
        if (licensePortlet != null) {
            if (licensePortlet.isKeyModified()) {
                final String licKey = licensePortlet.getKey();
                event.setLicense(licKey);
            }

            if (licensePortlet.isConfigModified()) {
                final ServiceConfig sc = event.createConfig();
                // A locked authority is left as is. Otherwise the old location is copied and gets
                // the trimmed host:port primary address. The secondary address is replaced only
                // when the primary has a value; if not, the copy keeps the old secondary.
                if (!sc.servicePeer.authority.isLocked()) {
                    AuthorityLocation oldLoc = sc.servicePeer.authority.getValue();
                    AuthorityLocation newLoc = AuthorityLocation.copy(oldLoc);
                    String primaryAddress = licensePortlet.getServerPrimaryAddress();
                    primaryAddress = InetAddressRule.getTrimmedHostPort(primaryAddress);
                    newLoc.setAddress(primaryAddress);
                    if (LangUtils.hasValue(primaryAddress)) {
                        String secondaryAddress = licensePortlet.getServerSecondaryAddress();
                        secondaryAddress = InetAddressRule.getTrimmedHostPort(secondaryAddress);
                        newLoc.setSecondaryAddress(secondaryAddress);
                    }
                    sc.servicePeer.authority.setValue(newLoc);
                }
            }
        }
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        if (user == null || user.isEmpty()) {
            assert false : "Can't save until we have a user object.";
            return;
        }

        // When usernames are emails, the username must be a non-blank valid email, and the error
        // code depends on enterprise mode. Otherwise the username must be non-blank, and the email
        // is checked only when the field yields non-null text.
        final String un = SWTUtil.getTextToLower(username);
        boolean usernameIsAnEmail = licenseModel.isUsernameIsAnEmail();
        if (usernameIsAnEmail) {
            if (!LangUtils.hasValue(un) || !EmailRule.isValidEmail(un)) {
                CPErrors.Login error = AppModel.getInstance().isEnterprise() ? CPErrors.Login.USERNAME_IS_AN_EMAIL : CPErrors.Login.INVALID_EMAIL;
                errors.add(new CPErrors.Error(error));
            }
        } else {
            if (!LangUtils.hasValue(un)) {
                errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_USERNAME));
            }
            final String em = SWTUtil.getTextToLower(email);
            if (em != null && !EmailRule.isValidEmail(em)) {
                errors.add(new CPErrors.Error(CPErrors.Login.INVALID_EMAIL));
            }
        }

        // Portlet errors are added to the same set, so the caller sees one combined list.
        if (licensePortlet != null) {
            licensePortlet.validate(errors);
        }
    }

    /**
     * Groups the tab's event type and its listener contract.
     */
    public interface Event {
        public class ChangePasswordEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 687381027496378732L;

            public ChangePasswordEvent(Object source) {
                super(source);
            }
        }
        public interface Listener {
            void handleEvent(ChangePasswordEvent event);
        }
    }
}
