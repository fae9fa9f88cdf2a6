/*
 * Client-to-server question asking the target whether it should back up, optionally with a
 * BackupNotReadyCode; its remote id is its serialVersionUID, and it does not implement
 * IProtobufSerializable.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

/*
 * BackupClient -> BackupServer: Asking Target if it should backup.
 */
public class BackupReadyCheckMessage extends ABackupReadyMessage implements ISecureBackupClientMessage {

    public BackupReadyCheckMessage() {
    }

    public BackupReadyCheckMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    private static final long serialVersionUID = 5233271400234962286L;
}
