/*
 * Payload-free alert that never expires and has no flags. It reports under
 * "IAlert.DownloadingPatchAlert" with no arguments, and its GUID constant matches the inherited
 * getGuid value.
 */
package com.ixlatra.common.alert;

public class DownloadingPatchAlert extends AbstractAlert {

    private static final long serialVersionUID = 1656780373294482817L;

    public static final String GUID = DownloadingPatchAlert.class.getName();

    public DownloadingPatchAlert() {
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
