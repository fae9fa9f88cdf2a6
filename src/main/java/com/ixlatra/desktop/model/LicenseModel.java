/*
 * Holds the current license together with the login state, credentials, blocked flag and
 * authorization rules, and answers ILicense queries for the desktop. setLicense replaces all of
 * these at once, updates the plus flag for consumer apps, logs and notifies observers. Most
 * queries delegate to the CPLicense when one is present and return a fixed default otherwise, such
 * as false, an empty string, FREE or null.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.IPermission;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.util.List;

public class LicenseModel extends Model implements ILicense {

    private static final Logger log = LoggerFactory.getLogger(LicenseModel.class.getName());

    /** Prevent compiler warning */
    private static final long serialVersionUID = -1659097274682076353L;
    
    private CPLicense license;
    private boolean authenticated;
    private String username;
    private String password;
    private boolean loggedIn;
    private boolean blocked;
    
    private AuthorizeRules authorizeRules;

    /**
     * Assigned only at the end of setLicense, so getInstance returns null (or fails its assertion)
     * until a license has been set once, even if an instance was constructed.
     */
    private static LicenseModel self;

    public static LicenseModel getInstance() {
        assert self != null : "Unable to get LicenseModel, instance not created yet.";
        return self;
    }

    public void setLicense(ILicense license, boolean authenticated, String username, String passwd, AuthorizeRules rules, boolean blocked) {
        // Only CPLicense instances or null are accepted; any other ILicense type fails the
        // assertion and then the cast.
        assert (license == null || license instanceof CPLicense) : "All licenses should be a CPLicense.";
        this.license = (CPLicense) license;
        this.authenticated = authenticated;
        this.username = username;
        this.password = passwd;
        this.authorizeRules = rules;
        this.blocked = blocked;

        // Only consumer apps holding a license update the plus flag; otherwise the stored flag is
        // left as it was.
        if (AppModel.getInstance().isConsumer() && this.license != null) {
            final boolean plus = this.license.getType().equals(CPLicense.Type.PLUS);
            DesktopProperties.getInstance().setPlus(plus);
        }

        log();
        // Observers are notified before self is assigned, so an observer calling getInstance
        // during the first setLicense still sees the previous value.
        notifyUpdate();
        self = this;
    }

    /**
     * Sets the flag without notifying observers.
     */
    public void setLoggedIn(boolean lLoggedIn) {
        this.loggedIn = lLoggedIn;
    }

    // ILicense /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** true if the user has been authorized with a valid license key. */
    public boolean isAuthorized() {
        return license != null;
    }

    /** true if the user has been authenticated, they may or may not have a license key yet though */
    public boolean isAuthenticated() {
        // Holding a license counts as authenticated even when the authenticated flag is false.
        return isAuthorized() || authenticated;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public ILicense getLicense() {
        return license;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isTargetOnly() {
        return false;
    }

    public boolean isSource() {
        return true;
    }

    @Override
    public boolean isAuthorized(IPermission permission) {
        return isAuthorized() ? license.isAuthorized(permission) : false;
    }

    public boolean isTrial() {
        // Trial and free states are reported only for consumer apps; in other apps both are always
        // false.
        return isAuthorized() && AppModel.getInstance().isConsumer() ? license.isTrial() : false;
    }

    public boolean isFree() {
        return isAuthorized() && AppModel.getInstance().isConsumer() ? license.isFree() : false;
    }

    @Override
    public String getName() {
        return isAuthorized() ? license.getName() : "";
    }

    @Override
    public String getKey() {
        return isAuthorized() ? license.getKey() : "";
    }

    public CPLicense.Type getType() {
        return isAuthorized() ? license.getType() : CPLicense.Type.FREE;
    }

    public Long getExpireDate() {
        // Only ExpireLicense subclasses carry an expiry date; other licenses and no license give
        // null.
        return isAuthorized() && (license instanceof ExpireLicense) ? ((ExpireLicense) license).getExpireDate() : null;
    }

    public AuthorizeRules getAuthorizeRules() {
        return authorizeRules;
    }

    public boolean isUsernameIsAnEmail() {
        return authorizeRules != null ? authorizeRules.isUsernameIsAnEmail() : false;
    }

    public boolean isLdap() {
        return authorizeRules != null ? authorizeRules.isLdap() : false;
    }

    public boolean isBlocked() {
        return blocked;
    }

    // getPermissions /////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public List<IPermission> getPermissions() {
        // Dereferences the license directly, so callers need isAuthorized() to be true first.
        return license.getPermissions();
    }

    // toString ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("authenticated=").append(authenticated);
        buffer.append(", loggedId=").append(loggedIn);
        buffer.append(", username=").append(username);
        // never expose the password value
        buffer.append(", password=").append(password == null ? null : "****");
        if (blocked) {
            buffer.append(", BLOCKED");
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void log() {
        final String msg = toString();
        log.info(msg);
        if (!loggedIn) {
            // The authorize rules are logged only while not logged in.
            log.info(this.getClass().getSimpleName() + ".authorizeRules=" + authorizeRules);
        }
        if (license != null) {
            log.info(this.getClass().getSimpleName() + ".license=" + license);
        }
    }

    // IProtoBufable ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        throw new ProtoException();
    }

    @Override
    public Message toProtobuf() {
        return null;
    }

}
