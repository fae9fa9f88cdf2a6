/*
 * Never-expiring alert without flags that carries an OS code. The code is appended to the history
 * key, giving "IAlert.RealtimeWatcherAlert.<osCode>", and there are no arguments.
 */
package com.ixlatra.common.alert;

public class RealtimeWatcherAlert extends AbstractAlert {

    private static final long serialVersionUID = 6274486233349099586L;

    public static final String GUID = RealtimeWatcherAlert.class.getName();

    private final String osCode;

    public RealtimeWatcherAlert(String osCode) {
        super(Long.MAX_VALUE, 0);
        this.osCode = osCode;
    }

    public String getHistoryMessage() {
        // A null osCode is concatenated as text, so the key ends in ".null".
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.osCode;
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
