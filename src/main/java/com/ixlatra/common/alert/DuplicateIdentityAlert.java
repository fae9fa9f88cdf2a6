/*
 * Alert with flags 1 and no arguments, reported under "IAlert.DuplicateIdentityAlert". Unlike most
 * alerts here, it expires.
 */
package com.ixlatra.common.alert;

import com.renrilin.utils.Time;

public class DuplicateIdentityAlert extends AbstractAlert {

    private static final long serialVersionUID = -2758732303173459294L;

    public static final String GUID = DuplicateIdentityAlert.class.getName();

    public DuplicateIdentityAlert() {
        // The expiration is fixed when the object is built: one built at 1,000 ms reports
        // isExpired from 3,601,000 ms onward.
        super(Time.getNowInMillis() + 3600000L, 1); // show for 1 hour from now
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
