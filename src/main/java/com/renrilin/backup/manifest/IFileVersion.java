/*
 * Describes a file paired with one version: its identity, type flags and timestamp, plus its byte
 * and FMF record forms.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

public interface IFileVersion {

    public FileId getFileId();

    public boolean isFile();

    public boolean isDirectory();

    public boolean isSymlink();

    public boolean isResourceFile();

    public long getTimestamp();

    public IBackupFile getBackupFile();

    public Version getVersion();

    public byte[] toBytes();

    public String toFMFRecordString();

}
