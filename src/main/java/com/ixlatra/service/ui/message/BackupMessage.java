/*
 * Carries a backup's source id, target id and target flag as a positional object array, reading
 * each slot back by a fixed index. Subclasses differ only in their remote id, and as events they
 * report their runtime class name and a null source.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ObjectArrayMessage;

public abstract class BackupMessage extends ObjectArrayMessage implements IServiceMessage, IEvent {

    private static final long serialVersionUID = 2272310456986297803L;
    /**
     * These indexes must match the order the three-argument constructor builds the array in:
     * source, then target, then flag.
     */
    private static final int SOURCE_ID_INDEX = 0;
    private static final int TARGET_ID_INDEX = 1;
    private static final int IS_TARGET_INDEX = 2;

    public BackupMessage() {
    }

    public BackupMessage(final long sourceId, final long targetId, final boolean isTarget) {
        super(new Object[] { new Long(sourceId), new Long(targetId), new Boolean(isTarget) });
    }

    protected BackupMessage(final Object[] array) {
        super(array);
    }

    public long getTargetId() {
        return (Long) get(TARGET_ID_INDEX);
    }

    public long getSourceId() {
        return (Long) get(SOURCE_ID_INDEX);
    }

    public boolean isTarget() {
        return (Boolean) get(IS_TARGET_INDEX);
    }

    @Override
    public Object getSource() {
        return null;
    }

    @Override
    public String getName() {
        // Returns the runtime subclass name, so a started message reports "BackupStartedMessage".
        return getClass().getSimpleName();
    }
}
