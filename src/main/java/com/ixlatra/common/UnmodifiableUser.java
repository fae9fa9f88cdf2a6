/*
 * Holds a snapshot of a User's fields, copied once in the constructor, and serves them read-only
 * through IUser. The friendship status string decides isAccepted and isInvited. The nickname and
 * locked-key flag are read on each call from the Properties object taken from the User.
 */
package com.ixlatra.common;

import com.renrilin.utils.PropertiesUtil;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("hiding")
public class UnmodifiableUser
    implements IUser {

    private final int userId;

    private final String userUid;

    private final String firstName;

    private final String lastName;

    private final String username;

    private final String email;

    private final String orgName;

    private final String status;

    private final boolean offered;

    private final long offeredBytes;

    private final Properties properties;
    /**
     * Wraps the same Properties object as properties, so isLockedSecurityKey reads the values held
     * there.
     */
    private transient PropertiesUtil propUtil;

    public UnmodifiableUser(final User user) {
        this.userId = user.getUserId();
        this.userUid = user.getUserUid();
        this.firstName = user.getFirstName();
        this.username = user.getUsername();
        this.lastName = user.getLastName();
        this.email = user.getEmail();
        this.orgName = user.getOrgName();
        // The friendship status is stored as status, which isStatus compares against.
        this.status = user.getFriendshipStatus();

        this.offeredBytes = user.getOfferedBytes();
        this.offered = user.isOffered();
        this.properties = user.getProperties();
        // Built last because it needs properties already assigned.
        this.propUtil = new PropertiesUtil(this.properties);
    }

    @Override
    public int getUserId() {
        return this.userId;
    }

    public String getUserUid() {
        return this.userUid;
    }

    @Override
    public String getFirstName() {
        return this.firstName;
    }

    @Override
    public String getLastName() {
        return this.lastName;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public String getOrgName() {
        return this.orgName;
    }

    @Override
    public String getNickname() {
        // Properties.getProperty returns null when "NN" is absent.
        return this.properties.getProperty("NN");
    }

    public String getFriendshipStatus() {
        return this.status;
    }

    @Override
    public long getOfferedBytes() {
        return this.offeredBytes;
    }

    @Override
    public boolean isRequestForSpace() {
        return false;
    }

    @Override
    public boolean isAccepted() {
        return isStatus("A");
    }

    @Override
    public boolean isDeclined() {
        return false;
    }

    @Override
    public boolean isInvited() {
        return isStatus("I");
    }

    @Override
    public boolean isLockedSecurityKey() {
        // "LKEY" is read through PropertiesUtil, with false passed as the fallback.
        return this.propUtil.getOptionalBoolean("LKEY", false);
    }

    @Override
    public boolean isOffered() {
        return this.offered;
    }

    private boolean isStatus(final String sts) {
        // A null, empty or whitespace-only status gives false. Otherwise it must equal sts
        // exactly, so status "A" matches isAccepted and "a" does not.
        return (StringUtils.isNotBlank(this.status) && sts.equals(this.status));
    }

    @Override
    public Properties getProperties() {
        // Returns the stored reference itself, not a copy.
        return this.properties;
    }
}
