/*
 * Carries license and authentication state: the license, credentials, security-key choice,
 * authorize rules, and block and reauthorization flags. It also acts as an event named by its
 * fully qualified class name, with itself as the source. Fields are filled through setters, copied
 * wholesale by fromObject and printed by toString with the password masked.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ResponseMessage;

public class UpdateLicenseMessage extends ResponseMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = -1344160344231585264L;
    private ILicense license;
    private boolean authenticated;
    private String username;
    private String password;
    private boolean updateConfigPassword;
    private SecurityKeyType securityKeyType;
    private boolean dataKeyExists;
    private DataKey customKey;
    private AuthorizeRules authorizeRules;
    private boolean blocked;
    private Enum reauthorizeError;

    public UpdateLicenseMessage() {
    }

    public ILicense getLicense() {
        return license;
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setUpdateConfigPassword(boolean updateConfigPassword) {
        this.updateConfigPassword = updateConfigPassword;
    }

    public boolean isUpdateConfigPassword() {
        return updateConfigPassword;
    }

    /**
     * The key type, the data-key flag and the custom key have no separate setters, so they are
     * always replaced together and stay consistent with one another.
     */
    public void setSecurityKey(SecurityKeyType securityKeyType, boolean dataKeyExists, DataKey customKey) {
        this.securityKeyType = securityKeyType;
        this.dataKeyExists = dataKeyExists;
        this.customKey = customKey;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public boolean isDataKeyExists() {
        return dataKeyExists;
    }

    public DataKey getCustomKey() {
        return customKey;
    }

    public AuthorizeRules getAuthorizeRules() {
        return authorizeRules;
    }

    public void setAuthorizeRules(AuthorizeRules authorizeRules) {
        this.authorizeRules = authorizeRules;
    }
    
    /*
     * (non-Javadoc)
     * @see com.renrilin.event.IEvent#getName()
     */
    @Override
    public String getName() {
        // Uses getClass(), so a subclass reports its own fully qualified name rather than this
        // one.
        return this.getClass().getName();
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.event.IEvent#getSource()
     */
    @Override
    public Object getSource() {
        return this;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
    
    public boolean isBlocked() {
        return blocked;
    }

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
	    // Assigns each of the eleven fields from o by reference, so both instances share the same
	    // license, key and rules objects. A non-UpdateLicenseMessage argument throws
	    // ClassCastException.
	    UpdateLicenseMessage msg = (UpdateLicenseMessage) o;
	    this.license = msg.license;
	    this.authenticated = msg.authenticated;
	    this.password = msg.password;
	    this.username = msg.username;
	    this.updateConfigPassword = msg.updateConfigPassword;
	    this.securityKeyType = msg.securityKeyType;
	    this.dataKeyExists = msg.dataKeyExists;
	    this.customKey = msg.customKey;
	    this.authorizeRules = msg.authorizeRules;
	    this.blocked = msg.blocked;
        this.reauthorizeError = msg.reauthorizeError;
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The parent's text comes first. The license and the custom key are left out of the
        // output.
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("authenticated=").append(authenticated);
        buffer.append(", updateConfigPassword=").append(updateConfigPassword);
        buffer.append(", username=").append(username);
        // A set password prints as eight asterisks and an absent one as "null", so the log reveals
        // only whether one is present.
        buffer.append(", password=").append(password == null ? null : "********");
        buffer.append(", securityKeyType=").append(securityKeyType);
        buffer.append(", dataKeyExists=").append(dataKeyExists);
        buffer.append(", authorizeRules=").append(authorizeRules);
        buffer.append(", blocked=").append(blocked);
        // The reauthorization error is appended only when it is non-null.
        if (reauthorizeError != null) {
            buffer.append(", reauthorizeError=").append(reauthorizeError);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setReauthorizeError(Enum reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    public Enum getReauthorizeError() {
        return reauthorizeError;
    }
}
