/*
 * User-scoped alert that never expires, with flags 1. It carries a display name as its only
 * history argument, under the key "IAlert.FriendSpaceRequestAlert". Its GUID is the class name
 * plus "|" plus the user id.
 */
package com.ixlatra.common.alert;

public class FriendSpaceRequestAlert extends AbstractUserAlert {

    private static final long serialVersionUID = -2761646349705588821L;

    private final String userDisplayName;

    public FriendSpaceRequestAlert(int userId, String userDisplayName) {
        super(Long.MAX_VALUE, 1, userId);
        this.userDisplayName = userDisplayName;
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] { this.userDisplayName };
    }

}
