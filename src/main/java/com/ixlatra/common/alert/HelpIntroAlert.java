/*
 * Payload-free alert that never expires and sets no flags. It reports under
 * "IAlert.HelpIntroAlert" with no arguments, and its GUID constant matches the inherited getGuid.
 */
package com.ixlatra.common.alert;

public class HelpIntroAlert extends AbstractAlert {

    private static final long serialVersionUID = -740724225019441478L;

    public static final String GUID = HelpIntroAlert.class.getName();

    public HelpIntroAlert() {
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
