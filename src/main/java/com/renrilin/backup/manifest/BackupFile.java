package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Data structure used to represent files as they are relative to the Manifest and tracked during
 * backups. It holds the file id, the parent file id, the file type and the source path, and can
 * be serialized to and from bytes.
 */
public class BackupFile implements IBackupFile, Comparable<BackupFile>, Serializable {
    private static final long serialVersionUID = -7884296551856496279L;
    /**
     * Both IDs are written as raw 16-byte MD5-sized arrays.
     */
    private static final int FILE_ID_SIZE = 16;
    private static final int PARENT_FILE_ID_SIZE = 16;
    private static final int TYPE_SIZE = 1;
    private static final int PATH_LEN_SIZE = 2;
    /**
     * 16 + 16 + 1 + 2 = 35 bytes per record before the path. Path "a/b" gives 35 + 3 = 38 bytes.
     */
    public static final int FIXED_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + PATH_LEN_SIZE;

    private final FileId fileId;
    private final FileId parentFileId;
    private final byte fileType;
    private final String sourcePath;
    /**
     * Stays null after the type/path and byte constructors until getSourceFile or setSourceFile is
     * called.
     */
    private File sourceFile; // initialize to fileType and sourcePath later if needed

    /**
     * Create a backup file instance associated to a source file.
     */
    public BackupFile(FileId fileId, FileId parentFileId, FileStat fileStat) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileStat.getFileType();
        this.sourcePath = fileStat.getSafePath();
        this.sourceFile = fileStat.getFile();
    }

    /**
     * Create a backup file instance associated to a source file.
     */
    public BackupFile(FileId fileId, FileId parentFileId, File sourceFile) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = FileStat.getFileType(sourceFile);
        this.sourcePath = FileUtility.getSafePath(sourceFile);
        this.sourceFile = sourceFile;
    }

    /**
     * Create a backup file instance from a file type and source path.
     */
    public BackupFile(FileId fileId, FileId parentFileId, byte fileType, String sourcePath) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.sourcePath = sourcePath;
    }

    /**
     * Construct BackupFile from a byte array.
     */
    public BackupFile(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Construct BackupFile from a buffer.
     */
    public BackupFile(ByteBuffer buf) {
        // Fields are read in the same order toBytes writes them. Changing either side alone breaks
        // every stored record.
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
        parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
        fileType = buf.get();
        // The path length is a 2-byte short that precedes the UTF-8 path bytes.
        short pathLen = buf.getShort();
        byte[] pathBytes = new byte[pathLen];
        buf.get(pathBytes);
        sourcePath = Utf8.newString(pathBytes);
    }

    public FileId getFileId() {
        return fileId;
    }

    public FileId getParentFileId() {
        return parentFileId;
    }

    public byte getFileType() {
        return fileType;
    }

    public boolean isFile() {
        return FileStat.isFile(fileType);
    }

    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }

    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return FileStat.isResourceFile(fileType);
    }

    public boolean isSpecialFile() {
        return FileStat.isSpecialFile(fileType);
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * If the sourceFile has been initialized, return it. Otherwise use the fileType and
     * sourcePath to initialize it.
     */
    public File getSourceFile() {
        // Uses length 0 when the File has not been created yet.
        return getSourceFile(0L);
    }

    public Path getPath() {
        return new Path(sourcePath, isDirectory());
    }

    /**
     * Synchronized so concurrent callers share one File. The length only matters on the first
     * call; later lengths are ignored once sourceFile is set.
     */
    public synchronized File getSourceFile(long length) {
        if (sourceFile == null) {
            // Lazily create the file from the type, path and given length
            sourceFile = FileStat.getFile(fileType, sourcePath, length);
        }
        return sourceFile;
    }

    /**
     * Set the sourceFile.
     */
    public synchronized void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * Compare this object with another: directories first, then by sourcePath, then by file ID.
     */
    public int compareTo(BackupFile another) {
        String thisSourcePath = this.sourcePath;
        String anotherSourcePath = another.sourcePath;

        boolean thisIsDir = this.isDirectory();
        boolean anotherIsDir = another.isDirectory();
        // Directories sort before non-directories; otherwise the two are equal at this step.
        int compare = (thisIsDir == anotherIsDir ? 0 : (thisIsDir && !anotherIsDir ? -1 : 1));
    
        if (compare == 0) {
            compare = thisSourcePath.compareTo(anotherSourcePath);
            // Fall back to the fileId so distinct files with the same path are not equal
            if (compare == 0) {
                // Sets ordered by compareTo treat 0 as a duplicate. Without this tie-break, two
                // files with the same path but different IDs would collapse into one.
                compare = getFileId().compareTo(another.getFileId());
            }
        }
    
        return compare;
    }
    
    /**
     * @return the object as a byte array for serializing
     */
    public byte[] toBytes() {
        byte[] pathBytes = Utf8.getBytes(this.sourcePath);
        // Sized exactly, so array() returns just this record with no trailing bytes.
        ByteBuffer buf = ByteBuffer.allocate(FIXED_SIZE + pathBytes.length);
        toBytes(buf, pathBytes);
        return buf.array();
    }

    /**
     * This convenience version will write the bytes to a given bytebuffer.
     */
    public void toBytes(ByteBuffer buf) {
        // Writes at the buffer's current position. The caller must leave FIXED_SIZE plus the UTF-8
        // path length free.
        byte[] pathBytes = Utf8.getBytes(this.sourcePath);
        toBytes(buf, pathBytes);
    }

    private void toBytes(ByteBuffer buf, byte[] pathBytes) {
        short pathLen = (short)pathBytes.length;
        buf.put(fileId.array());
        buf.put(parentFileId.array());
        buf.put(fileType);
        buf.putShort(pathLen);
        buf.put(pathBytes);
    }

    public static Object[] toBytes(Collection<BackupFile> backupFiles) {
        // A null collection yields an empty array rather than null.
        Object[] byteArrays = new Object[backupFiles == null ? 0 : backupFiles.size()];
        if(backupFiles != null) {
            int i = 0;
            for (BackupFile backupFile : backupFiles)
                byteArrays[i++] = backupFile.toBytes();
        }
        return byteArrays;
    }

    public static List<BackupFile> fromBytes(Object[] byteArrays) {
        // Every element must be a byte[] in the toBytes format, or the cast or parse fails.
        List<BackupFile> backupFiles = new ArrayList<>(byteArrays.length);
        fromBytesToTarget(byteArrays, backupFiles);
        return backupFiles;
    }

    public static void fromBytesToTarget(Object[] byteArrays, Collection<BackupFile> target) {
        for (Object o : byteArrays) {
            byte[] byteArray = (byte[])o;
            target.add(new BackupFile(byteArray));
        }
    }
    
    /**
     * Mainly for debugging
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("BackupFile[");
        sb.append(fileId);
        sb.append(", parent=").append(parentFileId);
        sb.append(", type=").append(fileType);
        sb.append(", sourcePath=").append(sourcePath);
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Comma-separated with the path last, so commas inside the path do not shift the earlier
     * fields.
     */
    public String toFMFRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileId);
        buffer.append(",").append(parentFileId);
        buffer.append(",").append(fileType);
        buffer.append(",").append(sourcePath);
        return buffer.toString();
    }
}
