/*
 * Alert that expires one day after construction. Its history message key,
 * "IAlert.SystemErrorAlert", is built from simple names, so it follows a class rename.
 */
package com.ixlatra.common.alert;

public class SystemErrorAlert extends AbstractAlert {

    private static final long serialVersionUID = 1386716642775513539L;

    public static final String GUID = SystemErrorAlert.class.getName();

    public SystemErrorAlert() {
        // expires one day from now
        super(System.currentTimeMillis() + 86400000L, 3);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[0];
    }
}
