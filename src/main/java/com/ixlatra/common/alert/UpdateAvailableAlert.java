/*
 * Never-expiring alert that carries an update's location and available version, both fixed at
 * construction and exposed only through getters.
 */
package com.ixlatra.common.alert;

public class UpdateAvailableAlert extends AbstractAlert {

    private static final long serialVersionUID = 7944112912971049067L;

    public static final String GUID = UpdateAvailableAlert.class.getName();

    private final String url;
    private final long availableVersion;

    /**
     * Neither argument is checked, so a null url is stored as given.
     */
    public UpdateAvailableAlert(String url, long availableVersion) {
        super(Long.MAX_VALUE, 0);
        this.url = url;
        this.availableVersion = availableVersion;
    }

    public String getUrl() {
        return url;
    }

    public long getAvailableVersion() {
        return availableVersion;
    }

    public String getHistoryMessage() {
        // Yields "IAlert.UpdateAvailableAlert"; the url and version are not passed as history
        // message objects.
        return IAlert.class.getSimpleName() + "." + getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[0];
    }

}
