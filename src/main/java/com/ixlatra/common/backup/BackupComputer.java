/*
 * Adapts a Computer to the backup identity view. Identity, address and status queries are
 * forwarded to the wrapped instance. It also holds backup-only state of its own: the manifest
 * path, the allotted amount with its all-related flag, and a separately set guid. Only isSource
 * departs from plain delegation, swapping roles for child computers. The wrapped Computer is fixed
 * at construction, while the other fields are plain mutable values with no synchronization.
 */
package com.ixlatra.common.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Properties;

public class BackupComputer implements IBackupIdentity, IComputer, Serializable {
    private static final long serialVersionUID = 7635643737652531579L;

    /**
     * Must be non-null, because every delegating method dereferences it without a check.
     */
    private final Computer computer;
    private String manifestPath;
    /**
     * Starts at zero and changes only through setAllotted, which also sets the all-related flag in
     * the same call.
     */
    private long allotted = 0L;
    private boolean allottedForAllRelated;
    /**
     * Null until setActualGuid is called, and read back only through getSourceGuid.
     */
    private Long actualGuid;

    public BackupComputer(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    /**
     * Decimal text of the guid; for example, guid 42 gives the key "42".
     */
    public String getKey() {
        return "" + getGuid();
    }

    public boolean isSource() {
        // if I am a child computer then any targets assigned to me will be
        // reversed since everything happens through my parent almost
        // everything is reversed in the eyes of the client.
        boolean using = false;
        // For a child, isSource and isTarget both return computer.isTarget(), so the two always
        // agree. For a non-child they read separate flags.
        if (computer.isChild()) {
            using = computer.isTarget();
        } else {
            using = computer.isSource();
        }
        return using;

    }

    public boolean isTarget() {
        return computer.isTarget();
    }

    public long getAllotted() {
        return this.allotted;
    }

    public String getManifestPath() {
        return this.manifestPath;
    }

    /**
     * Both values are replaced together, so a later call with allRelated false clears an earlier
     * true.
     */
    public void setAllotted(long allotted, boolean allRelated) {
        this.allotted = allotted;
        this.allottedForAllRelated = allRelated;
    }

    public boolean isAllottedForAllRelated() {
        return allottedForAllRelated;
    }

    public void setManifestPath(String manifestPath) {
        this.manifestPath = manifestPath;
    }

    // ** Wrappers for underlying IComputer

    public long getGuid() {
        return computer.getGuid();
    }

    public Long getParentGuid() {
        return computer.getParentGuid();
    }

    public boolean isChild() {
        return computer.isChild();
    }

    public String getAddress() {
        return computer.getAddress();
    }

    public String getFullAddress() {
        return computer.getFullAddress();
    }

    public int getPort() {
        return computer.getPort();
    }

    @Override
    public String toString() {
        // The parent guid is printed only when non-null, while a manifest path that was never set
        // prints as "null".
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

        buffer.append("guid=").append(getGuid());

        Long parentGuid = getParentGuid();
        if (parentGuid != null) {
            buffer.append(", parentGuid=").append(parentGuid);
        }

        buffer.append(", name=").append(getName());
        buffer.append(", userId=").append(getUserId());
        buffer.append(", target=").append(isTarget());
        buffer.append(", isAvailableTarget=").append(isAvailableTarget());
        buffer.append(", source=").append(isSource());
        buffer.append(", manifestPath=").append(getManifestPath());
        buffer.append(", allotted=").append(getAllotted());
        buffer.append(", allottedForAllRelated=").append(isAllottedForAllRelated());

        buffer.append(" ]");

        return buffer.toString();
    }

    @Override
    public String getName() {
        return computer.getName();
    }

    @Override
    public Properties getProperties() {
        return computer.getProperties();
    }

    @Override
    public int getUserId() {
        return computer.getUserId();
    }

    @Override
    public boolean isAvailableTarget() {
        return computer.isAvailableTarget();
    }

    @Override
    public boolean isConnected() {
        return computer.isConnected();
    }

    @Override
    public boolean isHosted() {
        // Maps the interface's isHosted onto the wrapped computer's isHost.
        return computer.isHost();
    }

    @Override
    public boolean isDeleted() {
        return computer.isDeleted();
    }

    @Override
    public boolean isCpc() {
        return computer.isCpc();
    }

    @Override
    public boolean isOwn() {
        return computer.isOwn();
    }

    @Override
    public boolean isSelf() {
        return computer.isSelf();
    }

    public Long getSourceGuid() {
        // Returns the value stored by setActualGuid, not anything read from the wrapped computer.
        return actualGuid;
    }

    public void setActualGuid(Long actualGuid) {
        this.actualGuid = actualGuid;
    }
}
