/*
 * Alert with a caller-supplied title, message and expiration, with flags 1. Its history key is
 * "IAlert.CustomAlert", and the arguments are the title then the message, in that order.
 */
package com.ixlatra.common.alert;

public class CustomAlert extends AbstractAlert {

    private static final long serialVersionUID = -1482897427338282189L;

    private final String guid;
    private final String title;
    private final String message;

    public CustomAlert(String guid, String title, String message, long expires) {
        super(expires, 1);
        // The caller's id is prefixed so it cannot clash with other alert types. An id of "x"
        // becomes "com.ixlatra.common.alert.CustomAlert|x", and a null id becomes
        // "...CustomAlert|null".
        this.guid = CustomAlert.class.getName() + "|" + guid;
        this.title = title;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getGuid() {
        return this.guid;
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] { this.title, this.message };
    }
}
