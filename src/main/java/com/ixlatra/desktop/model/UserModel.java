/*
 * Wraps a User for the desktop model layer, answering each IUser query from the wrapped user or
 * with a fixed fallback when none is set. It also tracks how long the user has been connected
 * through an inner observable duration model. Callers observe connection time through the add and
 * remove observer methods, which reach only that inner model. Ordering combines display name,
 * username and hash code, and the self flag forces the offered state.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.IUser;
import com.ixlatra.common.User;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.Properties;

public class UserModel extends Model implements IUser, Comparable<UserModel> {

    /**
     * Inner, non-static model, so its getUserId reads this outer instance's current user; a start
     * time of zero means not connected.
     */
    private final ConnectedDurationModel connected = new ConnectedDurationModel();

    /**
     * Null until set; each getter below checks it and returns its own fallback, so an empty model
     * reads as user id 0, null strings and mostly false flags.
     */
    private User user;
    private boolean self;

    public UserModel() {
    }

    public UserModel(final User user, final boolean self) {
        this.user = user;
        this.self = self;
    }

    public void addConnectionDurationObserver(final IModelObserver observer) {
        connected.addObserver(observer);
    }

    public void removeConnectionDurationObserver(final IModelObserver observer) {
        connected.removeObserver(observer);
    }

    public User getUserObject() {
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    @Override
    public int getUserId() {
        return user != null ? user.getUserId() : 0;
    }

    @Override
    public String getUsername() {
        return user != null ? user.getUsername() : null;
    }

    @Override
    public String getEmail() {
        return user != null ? user.getEmail() : null;
    }

    @Override
    public String getFirstName() {
        return user != null ? user.getFirstName() : null;
    }

    @Override
    public String getLastName() {
        return user != null ? user.getLastName() : null;
    }

    @Override
    public String getNickname() {
        return user != null ? user.getNickname() : null;
    }

    public String getDisplayName() {
        return user != null ? user.getDisplayName() : null;
    }

    @Override
    public String getOrgName() {
        return user != null ? user.getOrgName() : null;
    }

    @Override
    public boolean isAccepted() {
        return user != null ? user.isAccepted() : false;
    }

    @Override
    public boolean isDeclined() {
        return user != null ? user.isDeclined() : false;
    }

    @Override
    public boolean isInvited() {
        return user != null ? user.isInvited() : true;
    }

    public boolean isFriendshipInitiator() {
        return user != null ? user.isFriendshipInitiator() : true;
    }

    /**
     * When a user is set, the own user counts as offered whatever the User says; with no user the
     * answer is true.
     */
    @Override
    public boolean isOffered() {
        return user != null ? (user.isOffered() || self) : true;
    }

    @Override
    public long getOfferedBytes() {
        return user != null ? user.getOfferedBytes() : 0;
    }

    @Override
    public boolean isRequestForSpace() {
        return user != null ? user.isRequestForSpace() : false;
    }

    public boolean isUsernameFromAuthorityLocationConfig() {
        return user != null ? user.isUsernameFromAuthorityLocationConfig() : false;
    }

    public boolean isSelf() {
        return self;
    }

    @Override
    public boolean isLockedSecurityKey() {
        return user != null ? user.isLockedSecurityKey() : false;
    }

    /**
     * A Boolean set on the user wins; when it is null or there is no user, the default comes from
     * the application edition: true outside enterprise and false inside it.
     */
    public boolean isAutoOfferSelf() {
        if (user != null && user.isAutoOfferSelf() != null) {
            return user.isAutoOfferSelf();
        }
        final boolean enterprise = AppModel.getInstance().isEnterprise();
        return !enterprise;
    }

    /**
     * Same resolution as auto offer self: the user's explicit value first, otherwise true only
     * when the application is not enterprise.
     */
    public boolean isAllowLocalFolders() {
        if (user != null && user.isAllowLocalFolders() != null) {
            return user.isAllowLocalFolders();
        }
        final boolean enterprise = AppModel.getInstance().isEnterprise();
        return !enterprise;
    }

    @Override
    public Properties getProperties() {
        // An empty model gives a new empty Properties, so callers can read from it without a null
        // check.
        return user != null ? user.getProperties() : new Properties();
    }

    public long getConnectedDuration() {
        return connected.getDuration();
    }

    public boolean isConnected() {
        return connected.isConnected();
    }

    public void setConnectedTimeInMillis(final long connectedTimeInMillis) {
        connected.setConnectedTimeInMillis(connectedTimeInMillis);
    }

    /**
     * Returns the users first and last name with a space separation, or the nickname when neither is set.
     */
    public String getFullName() {
        final StringBuilder sb = new StringBuilder();
        if (LangUtils.hasValue(getFirstName())) {
            sb.append(getFirstName());
        }
        if (LangUtils.hasValue(getLastName())) {
            // The space goes in only after a first name, so a last name "Lee" alone gives "Lee",
            // and "Ann" plus "Lee" gives "Ann Lee".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(getLastName());
        }
        if (!LangUtils.hasValue(sb.toString())) {
            sb.append(getNickname());
        }
        return sb.toString();
    }

    public boolean isTwitterEnabled() {
        return user != null ? user.isTwitterEnabled() : false;
    }

    public String getTwitterScreenName() {
        return user != null ? user.getTwitterScreenName() : null;
    }

    @Override
    public int compareTo(final UserModel other) {
        // Display names decide first, but only when both sides have one; otherwise, or on a tie,
        // usernames decide under the same rule, and a remaining tie falls to hash codes. For
        // example "Ann" against "Bob" is negative without looking at usernames, while two models
        // lacking display names compare by username.
        int compare = 0;
        if (compare == 0 && LangUtils.hasValue(getDisplayName()) && LangUtils.hasValue(other.getDisplayName())) {
            compare = getDisplayName().compareTo(other.getDisplayName());
        }
        if (compare == 0 && LangUtils.hasValue(getUsername()) && LangUtils.hasValue(other.getUsername())) {
            compare = getUsername().compareTo(other.getUsername());
        }
        if (compare == 0) {
            // Equal hash codes here still yield zero.
            compare = new Integer(this.hashCode()).compareTo(new Integer(other.hashCode()));
        }
        return compare;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        builder.append("[user=");
        builder.append(this.user);
        builder.append(", connected=");
        builder.append(this.connected);
        builder.append(", self=");
        builder.append(this.self);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Empty means no User has been set, the same case in which the getters return their fallbacks.
     */
    public boolean isEmpty() {
        return user == null;
    }

    /**
     * Acts on the inner duration model, not on this model.
     */
    public void notifyConnectedUpdate() {
        connected.notifyUpdate();
    }

    public class ConnectedDurationModel extends Model {

        private long connectedTimeInMillis;

        public ConnectedDurationModel() {
            connectedTimeInMillis = 0;
        }

        @Override
        public String toString() {
            // Shows the live duration, so the outer toString prints elapsed milliseconds rather
            // than the stored start time.
            return "" + getDuration();
        }

        public int getUserId() {
            return UserModel.this.getUserId();
        }

        public void setConnectedTimeInMillis(final long connectedTimeInMillis) {
            this.connectedTimeInMillis = connectedTimeInMillis;
        }

        /**
         * Elapsed milliseconds since the stored start; meaningful only when connected, since with
         * a start of zero it returns the current time itself.
         */
        public long getDuration() {
            return Time.getNowInMillis() - this.connectedTimeInMillis;
        }

        public boolean isConnected() {
            // Any positive start time counts as connected; zero, the initial value, does not.
            return connectedTimeInMillis > 0;
        }
    }
}
