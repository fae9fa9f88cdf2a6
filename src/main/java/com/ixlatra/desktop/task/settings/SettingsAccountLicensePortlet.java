/*
 * A bordered settings group showing the license name and a key field, plus primary and secondary
 * authority server fields when built with showServer. Listeners passed to addListeners hear the
 * form's edits. revert fills the fields from the license and config models with events muted.
 * isModified is true for a non-blank key or for server fields that differ from the configured
 * authority, and validate checks the addresses only in that second case.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.validation.rules.InetAddressRule;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The license of this computer: its name and a field for a new license key and, when the server is
 * shown, the addresses of the authority server the computer logs in to.
 */
public class SettingsAccountLicensePortlet extends StyleableGroup {

    private final CPGridFormBuilder form;
    private final Label name;
    private final Text key;
    /**
     * Null when the server fields are not shown; isConfigModified checks this, but the address
     * getters expect the fields to exist.
     */
    private final Text primary;
    private final Text secondary;

    public SettingsAccountLicensePortlet(AppComposite parent, AppComposite owner, boolean showServer) {
        super(parent, owner.getId(), SWT.NONE);
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setFillColor(CPColor._CommonColor.WHITE);
        setBorderWidth(1);
        setTitle(getString("Settings.Account.license.title"));

        form = new CPGridFormBuilder(this);
        form.layout().columns(2);
        form.createLabel("Settings.Account.license.name");
        name = form.createLabel();
        form.layout(name).fill(true, false);
        form.createLabel("Settings.Account.license.key");
        key = form.createTextInput();
        form.layout(key).fill(true, false);
        if (showServer) {
            form.createLabel("Settings.Account.server.primary");
            primary = form.createTextInput();
            form.layout(primary).fill(true, false);
            form.createLabel("Settings.Account.server.secondary");
            secondary = form.createTextInput();
            form.layout(secondary).fill(true, false);
        } else {
            primary = null;
            secondary = null;
        }
        // The fields are filled through revert, so construction and a later revert show the same
        // values.
        revert();
    }

    public void addListeners(FormEvent.Listener... listeners) {
        form.addListeners(listeners);
    }

    private AuthorityLocation getAuthority() {
        return ConfigModel.getInstance().getConfig().servicePeer.authority.getValue();
    }

    /**
     * Back to the current license (an empty key field) and server addresses.
     */
    public void revert() {
        // Events are muted so that filling the fields does not send ModifyEvents that would mark
        // the settings as edited.
        form.setIgnoreEvents(true);
        SWTUtil.setText(name, LicenseModel.getInstance().getName());
        // The key field always starts empty; any text in it counts as a new key.
        SWTUtil.setText(key, "");
        if (primary != null) {
            AuthorityLocation loc = getAuthority();
            // A missing location or address shows an empty field.
            SWTUtil.setText(primary, loc != null && loc.getAddress() != null ? loc.getAddress() : "");
            SWTUtil.setText(secondary, loc != null && loc.getSecondaryAddress() != null ? loc.getSecondaryAddress() : "");
        }
        form.setIgnoreEvents(false);
        layout(true, true);
    }

    public boolean isKeyModified() {
        // Only trimmed text counts, so a key field holding just spaces is not a change.
        return LangUtils.hasValue(key.getText().trim());
    }

    public String getKey() {
        return key.getText().trim();
    }

    public boolean isConfigModified() {
        if (primary == null) {
            return false;
        }
        AuthorityLocation loc = getAuthority();
        // A null configured address is compared as an empty string, so an empty field with no
        // configured address is not a change.
        String p = loc != null && loc.getAddress() != null ? loc.getAddress() : "";
        String s = loc != null && loc.getSecondaryAddress() != null ? loc.getSecondaryAddress() : "";
        return !p.equals(primary.getText().trim()) || !s.equals(secondary.getText().trim());
    }

    public boolean isModified() {
        return isKeyModified() || isConfigModified();
    }

    public String getServerPrimaryAddress() {
        return primary.getText().trim();
    }

    public String getServerSecondaryAddress() {
        return secondary.getText().trim();
    }

    public void validate(Set<CPErrors.Error> errors) {
        if (isConfigModified()) {
            String p = getServerPrimaryAddress();
            // The primary address is required and must be a valid address; the secondary may be
            // empty but is checked when given, so one call can add an error for each.
            if (!LangUtils.hasValue(p)) {
                errors.add(new CPErrors.Error(CPErrors.AccountInformation.SERVER_ADDRESS_MISSING));
            } else if (!InetAddressRule.isValidAddress(p)) {
                errors.add(new CPErrors.Error(CPErrors.AccountInformation.SERVER_ADDRESS_INVALID));
            }
            String s = getServerSecondaryAddress();
            if (LangUtils.hasValue(s) && !InetAddressRule.isValidAddress(s)) {
                errors.add(new CPErrors.Error(CPErrors.AccountInformation.SERVER_SECONDARY_ADDRESS_INVALID));
            }
        }
    }
}
