/*
 * Ties an alert to a user id. The GUID becomes the class name, "|" and the user id, so the same
 * alert type for users 7 and 42 yields two distinct GUIDs, such as
 * "...FriendSpaceRequestAlert|42".
 */
package com.ixlatra.common.alert;

import com.renrilin.utils.LangUtils;

public abstract class AbstractUserAlert extends AbstractAlert implements IUserAlert {

    private static final long serialVersionUID = -8718071661009123841L;

    private final int userId;

    public AbstractUserAlert(long expiration, int flags, int userId) {
        super(expiration, flags);
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public String getGuid() {
        return getClass().getName() + "|" + getUserId();
    }

    /**
     * Unlike the base class's output, this lists the user id and leaves out the expiration.
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("guid=").append(getGuid());
        buffer.append(", user=").append(getUserId());
        buffer.append(", flags=").append(this.flags);
        buffer.append(" ]");
        return buffer.toString();
    }
}
