/*
 * Base for backup messages whose entire payload is one SecureFileVersion: fromBytes, length and
 * toBytes all delegate to that version's own byte encoding, so the three stay consistent with each
 * other.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.manifest.SecureFileVersion;

public abstract class ASecureFileVersionMessage extends ABackupMessage {
    protected SecureFileVersion fileVersion;

    /**
     * Leaves fileVersion null, so fromBytes must run before length or toBytes.
     */
    public ASecureFileVersionMessage() {
    }

    public ASecureFileVersionMessage(SecureFileVersion fv) {
        fileVersion = fv;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        fileVersion = new SecureFileVersion(bytes);
    }

    @Override
    public int length() {
        return fileVersion.toBytesLength();
    }

    @Override
    public byte[] toBytes() {
        return fileVersion.toBytes();
    }

    private static final long serialVersionUID = -9051610415317597508L;
}
