/*
 * Response carrying a friend's user id alongside the inherited errors.
 */
package com.ixlatra.service.ui.message;

public class AddFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -5349906844812600496L;

    /**
     * Stays 0 unless setFriendUserId is called or fromObject copies another value.
     */
    private int friendUserId = 0;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public void setFriendUserId(int newFriendUserId) {
        friendUserId = newFriendUserId;
    }

    public int getFriendUserId() {
        return friendUserId;
    }

    @Override
    public void fromObject(Object o) {
        // The super call copies the error set before the id is taken.
        super.fromObject(o);
        final AddFriendResponseMessage msg = (AddFriendResponseMessage) o;
        friendUserId = msg.friendUserId;
    }

}
