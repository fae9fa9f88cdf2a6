/*
 * Pairs one backup file record with one of its versions. Type and timestamp queries go to the
 * version, while path and id queries go to the backup file. The byte form is the backup file's
 * bytes followed by the version's bytes, and the ByteBuffer constructor reads them back in that
 * order. The static toBytes and fromBytes convert whole collections, and fromBytes returns a
 * TreeSet ordered by compareTo, so records that compare equal collapse into one.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.RestorePath;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeSet;

/**
 * This is a pair class containing a BackupFile and a Version.
 */
public class FileVersion implements IFileVersion, Comparable<FileVersion>, Serializable {

    private static final long serialVersionUID = -6347171424551070558L;

    /** The BackupFile */
    private final BackupFile backupFile;

    /** The Version */
    private final Version version;

    public FileVersion(BackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    public FileVersion(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Reads the backup file first and then the version from the buffer's current position,
     * matching the layout written by toBytes; swapping the two reads would misparse the record.
     */
    public FileVersion(ByteBuffer buf) {
        backupFile = new BackupFile(buf);
        version = new Version(buf);
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    @Override
    public boolean isFile() {
        return version.isFile();
    }

    @Override
    public boolean isDirectory() {
        return version.isDirectory();
    }

    @Override
    public boolean isSymlink() {
        return version.isSymlink();
    }

    @Override
    public boolean isResourceFile() {
        return version.isResourceFile();
    }

    public boolean isSpecialFile() {
        return version.isSpecialFile();
    }

    /**
     * A non-directory returns false at once. For a directory, the source path is turned into a
     * compare path with the directory flag and checked with FileUtility.isBundle, so a bundle
     * directory also yields false.
     */
    public boolean isDirectoryAndNotBundle() {
        if (!isDirectory()) {
            return false;
        }
        String path = Path.getComparePath(backupFile.getSourcePath(), isDirectory());
        boolean bundle = FileUtility.isBundle(path);
        return !bundle;
    }

    @Override
    public long getTimestamp() {
        return version.getTimestamp();
    }

    @Override
    public BackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public boolean isDeleted() {
        // A null version counts as not deleted rather than failing.
        if (getVersion() != null) {
            return getVersion().isDeleted();
        }
        return false;
    }

    public File getFile(String path) {
        return FileStat.getFile(version.getFileType(), path, version.getSourceLength());
    }

    /* Convenience Methods */

    public String getSourcePath() {
        return backupFile.getSourcePath();
    }

    public Path getPath() {
        return new Path(getSourcePath(), isDirectory());
    }

    public RestorePath getRestorePath() {
        return getRestorePath(version);
    }

    /* for cases where the version is passed in */
    public RestorePath getRestorePath(Version version) {
        return new RestorePath(getSourcePath(), version.isDirectory(), getFileId());
    }

    @Override
    public byte[] toBytes() {
        byte[] bfBytes = backupFile.toBytes();
        byte[] verBytes = version.toVersionBytes();

        ByteBuffer buf = ByteBuffer.allocate(bfBytes.length + verBytes.length);
        buf.put(bfBytes).put(verBytes);

        return buf.array();
    }

    public static Object[] toBytes(Collection<FileVersion> fileVersions) {
        // A null collection yields an empty array; otherwise element i holds the byte[] of the
        // i-th FileVersion in iteration order.
        Object[] byteArrays = new Object[fileVersions == null ? 0 : fileVersions.size()];
        if (fileVersions != null) {
            int i = 0;
            for (FileVersion fileVersion : fileVersions) {
                byteArrays[i] = fileVersion.toBytes();
                i++;
            }
        }
        return byteArrays;
    }

    public static TreeSet<FileVersion> fromBytes(Object[] byteArrays) {
        TreeSet<FileVersion> fileVersions = new TreeSet<FileVersion>();
        // Each element must be a byte[] in the toBytes layout; entries that compare equal are kept
        // only once by the TreeSet.
        for (Object element : byteArrays) {
            byte[] byteArray = (byte[])element;
            fileVersions.add(new FileVersion(byteArray));
        }
        return fileVersions;
    }

    @Override
    public int compareTo(FileVersion another) {
        String thisSourcePath = backupFile.getSourcePath();
        String anotherSourcePath = another.backupFile.getSourcePath();
        boolean thisIsDir = isDirectory(), anotherIsDir = another.isDirectory();
        // Directories sort before non-directories: a directory at /a/z compares as -1 against a
        // file at /a/b before the paths are looked at. Ties fall through to source path, then file
        // id.
        int compare = (thisIsDir == anotherIsDir ? 0 : (thisIsDir && !anotherIsDir ? -1 : 1));
        if (compare == 0) {
            compare = thisSourcePath.compareTo(anotherSourcePath);
            if (compare == 0) {
                compare = getFileId().compareTo(another.getFileId());
            }
        }
        if (compare == 0) {
            // The version decides the order only when type, path and id all match, so several
            // versions of one file sit together.
            compare = getVersion().compareTo(another.getVersion());
        }
        return compare;
    }

    public String toFMFRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(backupFile.toFMFRecordString());
        buffer.append(",").append(version.toFMFRecordString());
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileVersion[");
        buffer.append("backupFile = ").append(backupFile);
        buffer.append(", version = ").append(version);
        buffer.append("]");
        return buffer.toString();
    }
}
