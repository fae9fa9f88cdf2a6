/*
 * Payload-free alert that never expires and has no flags. Its history key is
 * "IAlert.HelpWelcomeAlert" with no arguments, and GUID equals the inherited class-name GUID.
 */
package com.ixlatra.common.alert;

public class HelpWelcomeAlert extends AbstractAlert {

    private static final long serialVersionUID = 3387584364356976616L;

    public static final String GUID = HelpWelcomeAlert.class.getName();

    public HelpWelcomeAlert() {
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
