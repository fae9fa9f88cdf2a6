/*
 * Request to add a RestoreJob, packed into the BackupMessage array along with a request id
 * generated at construction. reply stamps that id onto the response.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.utils.UniqueId;

public class AddRestoreMessage extends BackupMessage implements IRequestMessage {

    private static final long serialVersionUID = -2664153123351102961L;

    /**
     * The index of the job property in the super object array, following the
     * source id, target id and flag entries set by the constructor.
     */
    private static final int RESTORE_JOB_INDEX = 3;

    /**
     * Slot holding the request id, created by UniqueId.generateId in the job constructor.
     */
    private static final int REQUEST_ID = 4;

    public AddRestoreMessage() {

    }

    public AddRestoreMessage(RestoreJob job) {
        // Slot order is source id, target id, true, job, then new unique id. job must be non-null.
        super(new Object[] { new Long(job.getSourceId()), new Long(job.getTargetId()), new Boolean(true), job, Long.valueOf(UniqueId.generateId()) });
    }

    public RestoreJob getJob() {
        return (RestoreJob) super.get(RESTORE_JOB_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public long getRequestId() {
        // Unboxes the Long that the job constructor stored at slot 4.
        return ((Long) super.get(REQUEST_ID)).longValue();
    }

    @Override
    public void reply(IResponseMessage msg) throws MessageException {
        // Sets the id before BackupMessage.reply runs, so the response carries this request's id.
        msg.setRequestId(getRequestId());
        super.reply(msg);
    }
}
