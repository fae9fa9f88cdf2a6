/*
 * Holds one source/target pair's usage figures on a destination computer (byte and file counts,
 * activity times, a completion percentage) and converts them to and from the
 * CommonMessages.TargetComputerUsage protobuf. The two GUIDs are primitives and are always
 * present. Every other field is a nullable wrapper, and null means "not known": toProtobuf leaves
 * such fields unset, fromProtobuf overwrites only the fields the message carries, and toString
 * omits three of them when null. Dates cross the wire as epoch milliseconds. equals and hashCode
 * use the same set of fields: all of them except mountVersionTx and mountPeerOverride.
 */
package com.ixlatra.common;

import com.renrilin.backup.BackupId;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains information about the current usage of the destination computer.
 */
public class TargetComputerUsage implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after recompiling; changing it makes
     * streams written earlier fail with InvalidClassException.
     */
    private static final long serialVersionUID = 7633560237507969674L;

    /**
     * Primitives, so they default to 0 after the no-arg constructor and stay 0 if fromProtobuf
     * gets a message without them.
     */
    private long sourceGuid;
    private long targetGuid;

    /**
     * Null when not known; toProtobuf then leaves the field unset.
     */
    private Long destinationGuid;

    /**
     * Nested objects that convert themselves through their own toProtobuf/fromProtobuf; neither
     * takes part in equals or hashCode.
     */
    private MountVersionTx mountVersionTx;
    private Computer mountPeerOverride;

    /**
     * Null means not known, which is kept apart from a real count of 0; each is copied to the
     * message only when non-null.
     */
    private Long archiveBytes;
    private Long selectedBytes;
    private Long selectedFiles;
    private Long todoBytes;
    private Long todoFiles;

    /**
     * Sent over the wire as Date.getTime() milliseconds and rebuilt with new Date(millis), so
     * precision below a millisecond is not involved.
     */
    private Date lastActivity;
    private Date lastCompletedBackup;
    private Date lastConnected;
    private Double percentComplete;

    /**
     * Leaves both GUIDs at 0 and everything else null, ready to be filled by the setters or by
     * fromProtobuf.
     */
    public TargetComputerUsage() {
    }

    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return this.sourceGuid;
    }

    public void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return this.targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public Long getDestinationGuid() {
        return this.destinationGuid;
    }

    public void setDestinationGuid(Long destinationGuid) {
        this.destinationGuid = destinationGuid;
    }

    public MountVersionTx getMountVersionTx() {
        return this.mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    public Computer getMountPeerOverride() {
        return this.mountPeerOverride;
    }

    public void setMountPeerOverride(Computer mountPeerOverride) {
        this.mountPeerOverride = mountPeerOverride;
    }

    public Long getArchiveBytes() {
        return this.archiveBytes;
    }

    public void setArchiveBytes(Long archiveBytes) {
        this.archiveBytes = archiveBytes;
    }

    public Long getSelectedBytes() {
        return this.selectedBytes;
    }

    public void setSelectedBytes(Long selectedBytes) {
        this.selectedBytes = selectedBytes;
    }

    public Long getSelectedFiles() {
        return this.selectedFiles;
    }

    public void setSelectedFiles(Long selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public Long getTodoBytes() {
        return this.todoBytes;
    }

    public void setTodoBytes(Long todoBytes) {
        this.todoBytes = todoBytes;
    }

    public Long getTodoFiles() {
        return this.todoFiles;
    }

    public void setTodoFiles(Long todoFiles) {
        this.todoFiles = todoFiles;
    }

    public Date getLastActivity() {
        return this.lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public Date getLastCompletedBackup() {
        return this.lastCompletedBackup;
    }

    public void setLastCompletedBackup(Date lastCompletedBackup) {
        this.lastCompletedBackup = lastCompletedBackup;
    }

    public Date getLastConnected() {
        return this.lastConnected;
    }

    public void setLastConnected(Date lastConnected) {
        this.lastConnected = lastConnected;
    }

    public Double getPercentComplete() {
        return this.percentComplete;
    }

    public void setPercentComplete(Double percentComplete) {
        this.percentComplete = percentComplete;
    }

    @Override
    public String toString() {
        // The number after "@" is this class's own value-based hashCode, so two equal instances
        // print the same number.
        final StringBuffer builder = new StringBuffer();
        builder.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");

        // The GUID pair comes first and is formatted by BackupId.getIdPair, with no field label.
        builder.append(BackupId.getIdPair(this.sourceGuid, this.targetGuid));

        // These three optional parts are left out entirely when null rather than printed as
        // "null".
        if (this.destinationGuid != null) {
            builder.append(", destinationGuid=").append(this.destinationGuid);
        }

        if (this.mountVersionTx != null) {
            builder.append(", mountVersionTx=").append(this.mountVersionTx);
        }

        if (this.mountPeerOverride != null) {
            builder.append(", mountPeerOverride=").append(this.mountPeerOverride);
        }

        // From here on every field is printed even when unset, so a missing count reads as
        // "archiveBytes=null".
        builder.append(", archiveBytes=").append(this.archiveBytes);
        builder.append(", selectedBytes=").append(this.selectedBytes);
        builder.append(", selectedFiles=").append(this.selectedFiles);
        builder.append(", todoBytes=").append(this.todoBytes);
        builder.append(", todoFiles=").append(this.todoFiles);
        builder.append(", lastActivity=").append(this.lastActivity);
        builder.append(", lastCompletedBackup=").append(this.lastCompletedBackup);
        builder.append(", lastConnected=").append(this.lastConnected);
        builder.append(", percentComplete=").append(this.percentComplete);

        builder.append("]");

        return builder.toString();
    }

    public Message toProtobuf() {
        // Only non-null fields are copied. The scalar setters take primitives, and unboxing a null
        // Long or Double would throw NullPointerException.
        final CommonMessages.TargetComputerUsage.Builder builder = CommonMessages.TargetComputerUsage.newBuilder();

        builder.setSourceGuid(this.sourceGuid);
        builder.setTargetGuid(this.targetGuid);

        if (this.destinationGuid != null) {
            builder.setDestinationGuid(this.destinationGuid);
        }

        if (this.mountVersionTx != null) {
            // The nested toProtobuf returns a plain Message, so it is cast to the concrete type
            // the builder expects; a different type would throw ClassCastException.
            builder.setMountVersionTx((CommonMessages.MountVersionTx) this.mountVersionTx.toProtobuf());
        }

        if (this.mountPeerOverride != null) {
            builder.setMountPeerOverride((CommonMessages.Computer) this.mountPeerOverride.toProtobuf());
        }

        if (this.archiveBytes != null) {
            builder.setArchiveBytes(this.archiveBytes);
        }

        if (this.lastActivity != null) {
            // Dates become epoch milliseconds; for example, a Date of 1,000 ms after the epoch is
            // sent as 1000.
            builder.setLastActivity(this.lastActivity.getTime());
        }

        if (this.lastCompletedBackup != null) {
            builder.setLastCompletedBackup(this.lastCompletedBackup.getTime());
        }

        if (this.lastConnected != null) {
            builder.setLastConnected(this.lastConnected.getTime());
        }

        if (this.percentComplete != null) {
            builder.setPercentComplete(this.percentComplete);
        }

        if (this.selectedBytes != null) {
            builder.setSelectedBytes(this.selectedBytes);
        }

        if (this.selectedFiles != null) {
            builder.setSelectedFiles(this.selectedFiles);
        }

        if (this.todoBytes != null) {
            builder.setTodoBytes(this.todoBytes);
        }

        if (this.todoFiles != null) {
            builder.setTodoFiles(this.todoFiles);
        }

        // isInitialized is false while any required field of the message is unset. The check runs
        // only with assertions enabled, and build() throws UninitializedMessageException in that
        // case anyway.
        assert builder.isInitialized();

        return builder.build();
    }

    /**
     * Merges into this object rather than resetting it. A field the message lacks keeps its
     * current value, so if archiveBytes was 100 and the message has no archiveBytes, it stays 100
     * after the call.
     */
    public void fromProtobuf(Message message) throws ProtoException {
        // Anything other than a CommonMessages.TargetComputerUsage, including null, is rejected
        // with ProtoException before any field is touched.
        if (message == null || !(message instanceof CommonMessages.TargetComputerUsage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }

        final CommonMessages.TargetComputerUsage msg = (CommonMessages.TargetComputerUsage) message;

        if (msg.hasSourceGuid()) {
            this.sourceGuid = msg.getSourceGuid();
        }

        if (msg.hasTargetGuid()) {
            this.targetGuid = msg.getTargetGuid();
        }

        if (msg.hasDestinationGuid()) {
            this.destinationGuid = msg.getDestinationGuid();
        }

        if (msg.hasMountVersionTx()) {
            // The nested object is built in a local variable and assigned only after its own
            // fromProtobuf returns. If that call throws, this field keeps its old value, but the
            // fields above have already been overwritten.
            final MountVersionTx mountVersion = new MountVersionTx();
            mountVersion.fromProtobuf(msg.getMountVersionTx());
            this.mountVersionTx = mountVersion;
        }

        if (msg.hasMountPeerOverride()) {
            final Computer mountPeer = new Computer();
            mountPeer.fromProtobuf(msg.getMountPeerOverride());
            this.mountPeerOverride = mountPeer;
        }

        if (msg.hasArchiveBytes()) {
            this.archiveBytes = new Long(msg.getArchiveBytes());
        }

        if (msg.hasLastActivity()) {
            // Milliseconds from the message are turned back into a Date, the reverse of
            // toProtobuf's getTime().
            this.lastActivity = new Date(msg.getLastActivity());
        }

        if (msg.hasLastCompletedBackup()) {
            this.lastCompletedBackup = new Date(msg.getLastCompletedBackup());
        }

        if (msg.hasLastConnected()) {
            this.lastConnected = new Date(msg.getLastConnected());
        }

        if (msg.hasPercentComplete()) {
            this.percentComplete = new Double(msg.getPercentComplete());
        }

        if (msg.hasSelectedBytes()) {
            this.selectedBytes = new Long(msg.getSelectedBytes());
        }

        if (msg.hasSelectedFiles()) {
            this.selectedFiles = new Long(msg.getSelectedFiles());
        }

        if (msg.hasTodoBytes()) {
            this.todoBytes = new Long(msg.getTodoBytes());
        }

        if (msg.hasTodoFiles()) {
            this.todoFiles = new Long(msg.getTodoFiles());
        }
    }

    /**
     * Uses the usual 31-multiplier fold over the same fields equals compares; keep both methods in
     * step when adding a field. Each long is folded by XOR-ing its high and low halves, so
     * sourceGuid 0x100000001 gives (int)(0x100000001 ^ 0x1) = 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.archiveBytes == null) ? 0 : this.archiveBytes.hashCode());
        result = prime * result + ((this.selectedBytes == null) ? 0 : this.selectedBytes.hashCode());
        result = prime * result + ((this.selectedFiles == null) ? 0 : this.selectedFiles.hashCode());
        result = prime * result + ((this.todoBytes == null) ? 0 : this.todoBytes.hashCode());
        result = prime * result + ((this.todoFiles == null) ? 0 : this.todoFiles.hashCode());
        result = prime * result + ((this.lastActivity == null) ? 0 : this.lastActivity.hashCode());
        result = prime * result + ((this.lastCompletedBackup == null) ? 0 : this.lastCompletedBackup.hashCode());
        result = prime * result + ((this.lastConnected == null) ? 0 : this.lastConnected.hashCode());
        result = prime * result + ((this.percentComplete == null) ? 0 : this.percentComplete.hashCode());
        result = prime * result + ((this.destinationGuid == null) ? 0 : this.destinationGuid.hashCode());
        result = prime * result + (int) (this.sourceGuid ^ (this.sourceGuid >>> 32));
        result = prime * result + (int) (this.targetGuid ^ (this.targetGuid >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The getClass comparison means an instance of a subclass never equals a plain
        // TargetComputerUsage. Each nullable field matches when both sides are null or when equals
        // holds. Dates compare by milliseconds. Double.equals treats NaN as equal to NaN but 0.0
        // as unequal to -0.0.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        TargetComputerUsage other = (TargetComputerUsage) obj;
        if (this.destinationGuid == null) {
            if (other.destinationGuid != null) {
                return false;
            }
        } else if (!this.destinationGuid.equals(other.destinationGuid)) {
            return false;
        }
        if (this.archiveBytes == null) {
            if (other.archiveBytes != null) {
                return false;
            }
        } else if (!this.archiveBytes.equals(other.archiveBytes)) {
            return false;
        }
        if (this.selectedBytes == null) {
            if (other.selectedBytes != null) {
                return false;
            }
        } else if (!this.selectedBytes.equals(other.selectedBytes)) {
            return false;
        }
        if (this.selectedFiles == null) {
            if (other.selectedFiles != null) {
                return false;
            }
        } else if (!this.selectedFiles.equals(other.selectedFiles)) {
            return false;
        }
        if (this.todoBytes == null) {
            if (other.todoBytes != null) {
                return false;
            }
        } else if (!this.todoBytes.equals(other.todoBytes)) {
            return false;
        }
        if (this.todoFiles == null) {
            if (other.todoFiles != null) {
                return false;
            }
        } else if (!this.todoFiles.equals(other.todoFiles)) {
            return false;
        }
        if (this.lastActivity == null) {
            if (other.lastActivity != null) {
                return false;
            }
        } else if (!this.lastActivity.equals(other.lastActivity)) {
            return false;
        }
        if (this.lastCompletedBackup == null) {
            if (other.lastCompletedBackup != null) {
                return false;
            }
        } else if (!this.lastCompletedBackup.equals(other.lastCompletedBackup)) {
            return false;
        }
        if (this.lastConnected == null) {
            if (other.lastConnected != null) {
                return false;
            }
        } else if (!this.lastConnected.equals(other.lastConnected)) {
            return false;
        }
        if (this.percentComplete == null) {
            if (other.percentComplete != null) {
                return false;
            }
        } else if (!this.percentComplete.equals(other.percentComplete)) {
            return false;
        }
        // The primitive GUIDs are compared directly, last, after every nullable field has matched.
        if (this.sourceGuid != other.sourceGuid) {
            return false;
        }
        if (this.targetGuid != other.targetGuid) {
            return false;
        }
        return true;
    }

}
