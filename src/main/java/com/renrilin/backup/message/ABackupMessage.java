/*
 * A common base that joins the messaging library's Message with the backup message marker.
 */
package com.renrilin.backup.message;

import com.renrilin.messaging.message.Message;

public abstract class ABackupMessage extends Message implements IBackupMessage {

	private static final long serialVersionUID = -4404939372306624101L;

	public ABackupMessage() {
		super();
	}

}
