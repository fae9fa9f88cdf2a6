/*
 * Alert that never expires, since its expiry is Long.MAX_VALUE. Its history message key joins the
 * two simple names directly, giving "IAlertReassignIdentityDoneAlert".
 */
package com.ixlatra.common.alert;

public class ReassignIdentityDoneAlert extends AbstractAlert {
    private static final long serialVersionUID = 644359121291180534L;

    public ReassignIdentityDoneAlert() {
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[0];
    }
}
