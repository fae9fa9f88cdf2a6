/*
 * Alert whose expiry is fixed one week after the moment it is constructed, and which supplies no
 * history message and an empty argument array.
 */
package com.ixlatra.common.alert;

public class ReassignIdentityAlert extends AbstractAlert {
    private static final long serialVersionUID = 2027980462131419698L;

    public static final String GUID = ReassignIdentityAlert.class.getName();

    public ReassignIdentityAlert() {
        // expires one week from now
        super(System.currentTimeMillis() + 604800000L, 0);
    }

    public String getHistoryMessage() {
        // Returns null rather than a message key, unlike the sibling alerts.
        return null;
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[0];
    }
}
