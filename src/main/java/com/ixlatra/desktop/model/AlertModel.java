/*
 * Wraps one IAlert so that it can be sorted among other elements by priority. getPriority maps the
 * alert to an ordinal of BackupPanel.MessagePriority, checking reassign-identity first, then
 * welcome help, then the warning flag, and falling back to general. toString delegates to the
 * alert, so logged lists show the alerts themselves.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.desktop.interfaces.ISortableElement;
import com.ixlatra.desktop.task.backup.BackupPanel;

public class AlertModel implements ISortableElement {

    private final IAlert alert;

    public AlertModel(IAlert alert) {
        this.alert = alert;
    }

    //
    // ACCESSORS
    //

    public IAlert getAlert() {
        return this.alert;
    }

    //
    // ISortableElement
    //

    @Override
    public int getPriority() {
        // Check order decides ties: a ReassignIdentityAlert that also carries flag 2 gets
        // REASSIGN_IDENTITY, not ALERT_WARNINGS.
        if (this.alert instanceof ReassignIdentityAlert) {
            return BackupPanel.MessagePriority.REASSIGN_IDENTITY.ordinal();
        }
        if (this.alert instanceof HelpWelcomeAlert) {
            return BackupPanel.MessagePriority.WELCOME.ordinal();
        }
        // flag 2 marks a warning alert
        if (this.alert.isFlags(2)) {
            return BackupPanel.MessagePriority.ALERT_WARNINGS.ordinal();
        }
        return BackupPanel.MessagePriority.ALERT_GENERAL.ordinal();
    }

    //
    // Object
    //

    @Override
    public String toString() {
        return this.alert.toString();
    }

}
