/*
 * Describes a backed-up file's path, ids and type, with a string record form and two byte forms: a
 * returned array and a form that takes a ByteBuffer.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public interface IBackupFile {

    /* This always returns the path with the OS specific / separator */
    public String getSourcePath();

    public FileId getFileId();

    public FileId getParentFileId();

    public byte getFileType();

    public boolean isFile();

    public boolean isDirectory();

    public boolean isSymlink();

    public boolean isResourceFile();

    public boolean isSpecialFile();

    public byte[] toBytes();

    public void toBytes(ByteBuffer buf);

    public String toFMFRecordString();

}
