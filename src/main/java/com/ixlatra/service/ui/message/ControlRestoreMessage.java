/*
 * Request to remove, start or stop one restore, identified by its id. fromObject copies both
 * fields from a received instance, and the class also implements IPriorityMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.RequestMessage;

public class ControlRestoreMessage extends RequestMessage implements IServiceMessage, IPriorityMessage {

    private static final long serialVersionUID = 1596079664710852142L;

    public enum Action {
        REMOVE,
        START,
        STOP
    }

    private long restoreId;
    /**
     * Null until the two-argument constructor or fromObject sets it.
     */
    private Action action;

    public ControlRestoreMessage() {
    }

    public ControlRestoreMessage(final long restoreId, final Action action) {
        this.restoreId = restoreId;
        this.action = action;
    }

    public long getRestoreId() {
        return this.restoreId;
    }

    public Action getAction() {
        return this.action;
    }

    @Override
    public long getRemoteId() {
        return 1596079664710852142L;
    }

    @Override
    public void fromObject(final Object o) {
        // Throws ClassCastException if o is not a ControlRestoreMessage.
        final ControlRestoreMessage msg = (ControlRestoreMessage) o;
        this.restoreId = msg.restoreId;
        this.action = msg.action;
    }

    @Override
    public String toString() {
        return super.toString() + "restoreId=" + this.restoreId + ", action=" + this.action;
    }
}
