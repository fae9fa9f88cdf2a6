/*
 * Maps error enums from the service, the peer layer and desktop forms to localized text ids, then
 * resolves a message through CPText. get looks up the id, falling back to the system error, and
 * prepends the application name to the message parameters. For non-consumer installs it prefers a
 * variant id with an edition suffix when CPText has one. The map is filled once in the static
 * block and only read afterward.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.message.PeerError;
import com.renrilin.utils.LangUtils;

import java.util.HashMap;

public class Errors {
    private static final Logger log = LoggerFactory.getLogger(Errors.class.getName());

    /**
     * Client-side validation errors that have no counterpart in CPErrors but go through the same
     * lookup.
     */
    public enum DesktopError {
        BLANK_USERNAME, BLANK_PASSWORD, PASSWORD_MISMATCH, INVALID_EMAIL, BLANK_NAME, BLANK_SERVER_ADDRESS, BLANK_EMAIL
    }

    /**
     * Keyed by Enum so that constants of different enum types sit in one map; several keys may
     * share a text id, e.g. three license errors all map to Settings.error.licenseKey.invalid.
     */
    private static final HashMap<Enum, String> errors = new HashMap<Enum, String>();

    static {
        errors.put(CPErrors.Global.LOGIN_REQUIRED, "error.global.loginRequired");
        errors.put(CPErrors.Global.CPC_UNAVAILABLE, "error.global.cpcUnavailable");
        errors.put(CPErrors.Global.SYSTEM, "error.global.system");
        // A peer-level unknown error shows the same text as the global system error.
        errors.put(PeerError.UNKNOWN_ERROR, "error.global.system");
        errors.put(CPErrors.Global.UPGRADING, "error.global.upgrading");
        errors.put(CPErrors.LicenseActivation.INELIGIBLE_LICENSE, "error.license.ineligibleLicense");

        errors.put(CPErrors.Global.BLANK_NAME, "Global.Error.blankName");
        errors.put(CPErrors.Global.INVALID_MANIFEST_PATH, "Global.Error.invalidManifestPath");
        errors.put(CPErrors.Global.DRIVE_PATH_ALREADY_USED, "Global.Error.drivePathAlreadyUsed");

        errors.put(DesktopError.BLANK_NAME, "LoginPanel.error.name.required");
        errors.put(DesktopError.BLANK_USERNAME, "LoginPanel.error.username.required");
        errors.put(DesktopError.BLANK_EMAIL, "LoginPanel.error.email.required");
        errors.put(DesktopError.BLANK_PASSWORD, "LoginPanel.error.password.required");
        errors.put(DesktopError.PASSWORD_MISMATCH, "LoginPanel.error.password.mismatch");
        errors.put(DesktopError.INVALID_EMAIL, "LoginPanel.error.email.invalid");
        errors.put(DesktopError.BLANK_SERVER_ADDRESS, "LoginPanel.error.serverAddress.required");

        errors.put(CPErrors.Login.INVALID_REGISTRATION_KEY, "LoginPanel.error.regKey.required");
        errors.put(CPErrors.Login.INVALID_PASSWORD, "LoginPanel.error.invalidPassword");
        errors.put(CPErrors.Login.INVALID_NAME, "LoginPanel.error.name.required");
        errors.put(CPErrors.Login.FAILED, "LoginPanel.error.failed");
        errors.put(CPErrors.Login.INCORRECT_LOGIN_PASSWORD, "LoginPanel.error.incorrectPassword");
        errors.put(CPErrors.Login.INVALID_EMAIL, "LoginPanel.error.email.invalid");
        errors.put(CPErrors.Login.USERNAME_IS_AN_EMAIL, "LoginPanel.error.username.mustBeAnEmail");
        errors.put(CPErrors.Login.COMPUTER_LIMIT_REACHED, "LoginPanel.error.limit.reached");
        errors.put(CPErrors.Login.LDAP_ERROR, "LoginPanel.error.unknownLdapError");
        errors.put(CPErrors.Login.CPC_VERSION_OLD, "LoginPanel.error.cpcVersionOld");
        errors.put(CPErrors.Login.CPC_VERSION_NEW, "LoginPanel.error.cpcVersionNew");
        errors.put(CPErrors.Login.BLOCKED_REGISTRATION, "LoginPanel.error.registrationBlocked");
        errors.put(CPErrors.Login.SLAVE_CLUSTER, "LoginPanel.error.slaveCluster");
        errors.put(CPErrors.Login.TOO_BUSY, "LoginPanel.error.tooBusy");
        errors.put(CPErrors.Login.TOO_MANY_ATTEMPTS, "LoginPanel.error.tooManyAttempts");

        errors.put(CPErrors.PreferencesPanel.MACHINE_NAME_BLANK, "Settings.error.machineNameBlank");
        errors.put(CPErrors.AccountInformation.LICENSE_KEY_INVALID, "Settings.error.licenseKey.invalid");
        errors.put(CPErrors.AccountInformation.SERVER_ADDRESS_MISSING, "Settings.error.serverAddress.blank");
        errors.put(CPErrors.AccountInformation.SERVER_ADDRESS_INVALID, "Settings.error.serverAddress.invalid");
        errors.put(CPErrors.AccountInformation.SERVER_SECONDARY_ADDRESS_INVALID, "Settings.error.serverSecondaryAddress.invalid");
        errors.put(CPErrors.LicenseActivation.LICENSE_DOES_NOT_EXIST, "Settings.error.licenseKey.invalid");
        errors.put(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE, "Settings.error.licenseKey.invalid");
        errors.put(CPErrors.PreferencesPanel.INVALID_DAYS, "Settings.error.invalidDays");
        errors.put(CPErrors.PreferencesPanel.BACKUP_WARNING_TOO_LARGE, "Settings.error.warningTooLong");
        errors.put(CPErrors.PreferencesPanel.MAX_VERSIONS_INVALID, "Settings.error.invalidVersion");
        errors.put(CPErrors.PreferencesPanel.INVALID_MINUTES, "Settings.error.invalidMinutes");
        errors.put(CPErrors.PreferencesPanel.INVALID_SCAN_TIME, "Settings.error.invalidScanTime");
        errors.put(CPErrors.PreferencesPanel.LOCATION_BIND_FAILED, "Settings.error.locationBindFailure");
        errors.put(CPErrors.PreferencesPanel.NETWORK_PORT_INVALID, "Settings.error.networkPortInvalid");
        errors.put(CPErrors.PreferencesPanel.INVALID_REGULAR_EXPRESSION, "Settings.error.invalidRegularExpression");
        errors.put(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY, "Settings.error.securityInvalidCustomKey");
        errors.put(CPErrors.PreferencesPanel.TWITTER_SETUP, "Settings.General.Notify.twitterSetup.errorMessage");
        errors.put(CPErrors.PreferencesPanel.TWITTER_BAD_PIN, "Settings.Backup.Twitter.Authorization.errorBadPin");
        errors.put(CPErrors.PreferencesPanel.NO_WIRELESS_NETWORKS, "Settings.Network.Wireless.noWirelessNetworks");
        errors.put(CPErrors.Config.CONFLICTING_CONFIG, "Settings.error.conflictingConfig");

        errors.put(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE, "Destinations.Friends.error.unknownFriendOfferCode");
        errors.put(CPErrors.AddFriendDestination.OWN_COMPUTER, "Destinations.Friends.error.ownComputer");

        errors.put(CPErrors.Restore.NO_SPACE, "RestorePanel.error.noSpace");
        errors.put(CPErrors.Restore.READ_ONLY, "RestorePanel.error.readOnly");
        errors.put(CPErrors.Restore.INCORRECT_GUEST_PASSWORD, "RestorePanel.error.incorrectGuestPassword");
        errors.put(CPErrors.Restore.INVALID_KEY, "RestorePanel.error.invalidKey");
        errors.put(CPErrors.Restore.INCORRECT_KEY, "RestorePanel.error.incorrectKey");

        errors.put(CPErrors.Import.ARCHIVE_NOT_FOUND, "Backup.Attach.error.archiveNotFound");
        errors.put(CPErrors.Import.ARCHIVE_ALREADY_EXISTS, "Backup.Attach.error.archiveAlreadyExists");
        errors.put(CPErrors.Import.INVALID_ARCHIVE, "Backup.Attach.error.invalidArchive");
        errors.put(CPErrors.Import.FOLDER_DENIED, "Backup.Attach.error.folderDenied");
        errors.put(CPErrors.Import.ACCOUNT_DENIED, "Backup.Attach.error.accountDenied");
        errors.put(CPErrors.Import.FRIEND_DENIED, "Backup.Attach.error.friendDenied");
    }

    public static String get(CPErrors.Error error) {
        // Unpacks a CPErrors.Error into its enum id and its parameters.
        return get(error.getId(), error.getParams());
    }

    public static String get(Enum key, Object... params) {
        String id = errors.get(key);
        // An unmapped key logs a warning and shows the system error text instead of failing.
        if (!LangUtils.hasValue(id)) {
            log.warn("Unable to find error message for error=" + key);
            id = errors.get(CPErrors.Global.SYSTEM);
        }

        String appName = CPText.getAppName();
        // Caller params shift up by one: e.g. params {"C:"} become {appName, "C:"}, so message
        // text finds the app name at index 0 and the first caller value at index 1.
        Object[] moreParams = new Object[params.length + 1];
        moreParams[0] = appName;
        for (int i = 0; i < params.length; i++) {
            moreParams[i + 1] = params[i];
        }

        /**
         * Order of precedence:
         * 
         * "error.id"
         * 
         * "error.id.proclient"
         * "error.id.business"
         * "error.id.enterprise"
         */
        String errorMessage = null;

        // First, check for a pro error string
        boolean pro = !AppModel.getInstance().isConsumer();
        // Edition variants are tried in order, and each one found overwrites the last, so a
        // business or enterprise variant wins over proclient, which wins over the base id.
        if (pro) {
            // plain old proclient
            String proId = id + "." + "proclient";
            // otherwise we get a panel with a missing string like "!Settings.Network.Proxy.useErs.proclient!"
            String tmp = CPText.getString(proId, moreParams);
            // CPText marks a missing key by returning it wrapped in '!', so a leading '!' means no
            // such variant exists.
            if (!tmp.startsWith("!")) {
                errorMessage = tmp;
            }

            // business pro
            if (AppModel.getInstance().isBusiness()) {
                // E.g. for error.global.system a business install tries
                // error.global.system.proclient, then error.global.system followed by the business
                // code.
                proId = id + "." + CPText.OrgTypeCode.BUSINESS;
                // otherwise we get a panel with a missing string like "!Settings.Network.Proxy.useErs.proclient!"
                tmp = CPText.getString(proId, moreParams);
                if (!tmp.startsWith("!")) {
                    errorMessage = tmp;
                }
            } else if (AppModel.getInstance().isEnterprise()) {
                // enterprise pro
                proId = id + "." + CPText.OrgTypeCode.ENTERPRISE;
                // otherwise we get a panel with a missing string like "!Settings.Network.Proxy.useErs.proclient!"
                tmp = CPText.getString(proId, moreParams);
                if (!tmp.startsWith("!")) {
                    errorMessage = tmp;
                }
            }

        }

        // Consumer installs always reach this branch; the base id is used even if it too is
        // missing.
        if (errorMessage == null) {
            // no pro tailored message, just use the default
            errorMessage = CPText.getString(id, moreParams);
        }

        return errorMessage;
    }
}
