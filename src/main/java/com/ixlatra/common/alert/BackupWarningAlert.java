/*
 * Never-expiring alert with no flags set that carries the last backup time in epoch milliseconds.
 * It reports it under the key "IAlert.BackupWarningAlert" with one formatted date argument.
 */
package com.ixlatra.common.alert;

import java.text.DateFormat;
import java.util.Date;

public class BackupWarningAlert extends AbstractAlert {

    private static final long serialVersionUID = -3611191593763658709L;

    public static final String GUID = BackupWarningAlert.class.getName();

    private final long lastBackupTime;

    public BackupWarningAlert(long lastBackupTime) {
        super(Long.MAX_VALUE, 0);
        this.lastBackupTime = lastBackupTime;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public Object[] getHistoryMessageObjects() {
        // A new SHORT date-time formatter is made per call, so the default locale and time zone in
        // force at that moment decide the output.
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        final String dateString = df.format(new Date(this.lastBackupTime));
        return new Object[] { dateString };
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }
}
