/*
 * Payload-free alert that never expires (expiration Long.MAX_VALUE) and sets no flags. Its history
 * key is "IAlert.ApplyingPatchAlert" with no arguments. GUID equals what the inherited getGuid
 * returns, the full class name.
 */
package com.ixlatra.common.alert;

public class ApplyingPatchAlert extends AbstractAlert {

    private static final long serialVersionUID = -8086855867648868881L;

    public static final String GUID = ApplyingPatchAlert.class.getName();

    public ApplyingPatchAlert() {
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
