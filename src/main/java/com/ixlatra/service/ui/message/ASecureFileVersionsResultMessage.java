/*
 * Adds a file version set at slot 1 and the next FileId of a batch at slot 2 to the query at slot
 * 0. The set is stored in its toBytes form and rebuilt on every read.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

abstract public class ASecureFileVersionsResultMessage extends ABackupQueryMessage {
	private static final long serialVersionUID = -8721604573992870313L;

	private static final int FILE_SET_INDEX = 1;

	private static final int BATCH_NEXT_FILE_ID_INDEX = 2;

	public ASecureFileVersionsResultMessage() {
		super();
	}

	protected ASecureFileVersionsResultMessage(Object[] array) {
        super(array);
    }

    public ASecureFileVersionsResultMessage(BackupQueryData query, SecureFileVersionSet secureFileVersionSet, FileId batchNextFileId) {
		// secureFileVersionSet must be non-null, because toBytes is called on it here.
		super(new Object[] { query, secureFileVersionSet.toBytes(), batchNextFileId });
	}

	public SecureFileVersionSet getFileVersionSet() {
		// Each call builds a new SecureFileVersionSet from slot 1, cast to Object[], so changes to
		// the returned set are not written back into the message.
		return new SecureFileVersionSet((Object[]) super.get(FILE_SET_INDEX));
	}

	public FileId getBatchNextFileId() {
    	return (FileId)super.get(BATCH_NEXT_FILE_ID_INDEX);
    }

}
