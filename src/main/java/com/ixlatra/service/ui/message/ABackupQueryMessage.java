/*
 * Carries a BackupQueryData as an event in slot 0 of the ObjectArrayMessage array, with subclasses
 * adding further slots, such as a result at slot 1. getBackupQueryData and getSource both read
 * slot 0, so the query itself is the event source.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.utils.LangUtils;

abstract public class ABackupQueryMessage extends ObjectArrayMessage implements IServiceMessage, IEvent {

	private static final long serialVersionUID = -3445081041457758429L;

	private static final int QUERY_INDEX = 0;

	public ABackupQueryMessage() {
		super();
	}

	protected ABackupQueryMessage(Object[] array) {
        super(array);
    }

    public ABackupQueryMessage(BackupQueryData backupQueryData) {
		super(new Object[] { backupQueryData });
	}

    protected ABackupQueryMessage(BackupQueryData backupQueryData, Object result) {
        super(new Object[] { backupQueryData, result });
    }

    public BackupQueryData getBackupQueryData() {
		// Throws ClassCastException if slot 0 holds anything other than a BackupQueryData.
		return (BackupQueryData) get(QUERY_INDEX);
	}

	/* (non-Javadoc)
	 * @see com.renrilin.event.IEvent#getSource()
	 */
	public Object getSource() {
		return getBackupQueryData();
	}

	@Override
	public String getName() {
	    // Uses the runtime class, so each concrete subclass reports its own short name.
	    return LangUtils.getClassShortName(getClass());
	}

}
