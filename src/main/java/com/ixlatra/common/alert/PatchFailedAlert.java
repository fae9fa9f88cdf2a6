/*
 * Never-expiring alert without flags or payload. Unlike its siblings, getHistoryMessage returns
 * null rather than a key, with no arguments.
 */
package com.ixlatra.common.alert;

public class PatchFailedAlert extends AbstractAlert {

    private static final long serialVersionUID = 7982944334163912677L;

    public static final String GUID = PatchFailedAlert.class.getName();

    public PatchFailedAlert() {
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return null;
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
