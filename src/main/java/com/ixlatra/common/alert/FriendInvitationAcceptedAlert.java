package com.ixlatra.common.alert;

/**
 * Notification for the Inviter to tell them that the Accepter has accepted the invitation to be a Friend.
 */
public class FriendInvitationAcceptedAlert extends AbstractUserAlert {

    private static final long serialVersionUID = 6285660697206880963L;

    private final String userDisplayName;

    public FriendInvitationAcceptedAlert(int userId, String userDisplayName) {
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
