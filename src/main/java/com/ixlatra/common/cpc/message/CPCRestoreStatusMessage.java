/*
 * Carries a restore job and a flag telling whether it has completed, as a CPC request message.
 * Both fields are set by the constructor or copied from another instance by fromObject, and
 * getRemoteId reports the class's serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Status message regarding the progress of a restore job.
 */
public class CPCRestoreStatusMessage extends CPCRequestMessage
{
    private static final long serialVersionUID = -5275117692691721171L;
    private boolean completed;
    private RestoreJob restoreJob;

    public CPCRestoreStatusMessage() {
    }

    public CPCRestoreStatusMessage(boolean completed, RestoreJob restoreJob) {
        this.completed = completed;
        this.restoreJob = restoreJob;
    }

    public boolean isCompleted() {
        return completed;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the RestoreJob reference; it does not duplicate the job. A source of another
        // class fails the cast with ClassCastException, and inherited state is left as it was.
        final CPCRestoreStatusMessage msg = (CPCRestoreStatusMessage) o;
        completed = msg.completed;
        restoreJob = msg.restoreJob;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
