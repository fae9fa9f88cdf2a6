/*
 * Tallies the files, directories and source bytes under one FileId and reports each addition to an
 * optional ProgressCallback. addToContents updates the counters from a SecureFileVersion and then
 * asks the callback whether to carry on, while done marks the tally complete. The counters travel
 * as a BackupMessages.FileContents protobuf through toProtobuf and fromProtobuf, or by Java
 * serialization; neither carries the callback.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

public class FileContents implements Serializable, IProtobufSerializable {
    static final long serialVersionUID = 2756936193938758320L;

    public interface ProgressCallback {
        boolean updateProgress(FileContents fileContents);
    }

    private FileId fileId;
    private int numFiles;
    private int numDirectories;
    private long size;
    private boolean done = false;
    /**
     * Transient, so an instance restored by Java serialization has a null callback and never
     * reports progress; only the two-argument constructor sets a callback.
     */
    private final transient ProgressCallback progressCallback;

    public FileContents() {
        this.progressCallback = null;
    }

    public FileContents(FileId fileId) {
        this.fileId = fileId;
        this.progressCallback = null;
    }

    public FileContents(FileId fileId, ProgressCallback callback) {
        this.fileId = fileId;
        this.progressCallback = callback;
    }

    public FileId getFileId() {
        return fileId;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public void setNumFiles(int numFiles) {
        this.numFiles = numFiles;
    }

    public int getNumDirectories() {
        return numDirectories;
    }

    public void setNumDirectories(int numDirectories) {
        this.numDirectories = numDirectories;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Directories and files are counted separately, but both add their version's source length to
     * size; the result is the callback's answer, or true when there is no callback.
     */
    public boolean addToContents(SecureFileVersion fileVersion) {
        if (fileVersion.getBackupFile().isDirectory()) {
            numDirectories++;
        } else {
            numFiles++;
        }
        size += fileVersion.getVersion().getSourceLength();
        return updateProgress();
    }

    public boolean isEmpty() {
        // Uses only the two counts; size is not consulted.
        return numDirectories + numFiles == 0;
    }

    private boolean updateProgress() {
        if (progressCallback != null) {
            return progressCallback.updateProgress(this);
        }
        return true;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileContents[ ");
        buffer.append("fileId=").append(fileId);
        buffer.append(", files=").append(numFiles);
        buffer.append(", dirs=").append(numDirectories);
        buffer.append(", size=").append(size);
        buffer.append(", done=").append(done);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // A null message or one of another type is rejected before the cast below.
        if (message == null || !(message instanceof BackupMessages.FileContents)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". " +
                    "The incoming protobuf message is invalid.");
        }
        BackupMessages.FileContents protoMessage = (BackupMessages.FileContents)message;
        // Each field is copied only when present, so absent fields keep this object's current
        // values instead of being reset.
        if (protoMessage.hasFileId()) {
            fileId = new FileId(protoMessage.getFileId().toByteArray());
        }
        if (protoMessage.hasNumFiles()) {
            numFiles = protoMessage.getNumFiles();
        }
        if (protoMessage.hasNumDirectories()) {
            numDirectories = protoMessage.getNumDirectories();
        }
        if (protoMessage.hasSize()) {
            size = protoMessage.getSize();
        }
        if (protoMessage.hasDone()) {
            done = protoMessage.getDone();
        }
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.FileContents.Builder builder = BackupMessages.FileContents.newBuilder();
        // fileId is left out when null, while the four counters are always written, so
        // fromProtobuf on the result restores every counter.
        if (fileId != null) {
            builder.setFileId(ByteString.copyFrom(fileId.array()));
        }
        builder.setNumFiles(numFiles);
        builder.setNumDirectories(numDirectories);
        builder.setSize(size);
        builder.setDone(done);
        // This check runs only when assertions are enabled.
        assert builder.isInitialized();
        return builder.build();
    }
}
