package com.ixlatra.common.alert;

/**
 * Notification for the Accepter telling them that their Inviter has asked to be their friend.
 */
public class FriendInviteRequestAlert extends AbstractUserAlert {

    private static final long serialVersionUID = 1929200240329813630L;

    private final String userDisplayName;

    public FriendInviteRequestAlert(int userId, String userDisplayName) {
        // Flag 1 and never expires. The guid includes userId, so there is one alert per user.
        super(Long.MAX_VALUE, 1, userId);
        this.userDisplayName = userDisplayName;
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    /**
     * The display name is the only history argument.
     */
    public Object[] getHistoryMessageObjects() {
        return new Object[] { this.userDisplayName };
    }

}
