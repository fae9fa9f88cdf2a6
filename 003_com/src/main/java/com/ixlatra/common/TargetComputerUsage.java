/*
 * Holds the state of one source-to-target backup relationship: the two computer ids, an optional
 * destination and mount details, byte and file counters, activity timestamps and the plans
 * attached to it. Plans are kept in two forms: a list of TargetComputerUsagePlan objects, and a
 * deprecated set of plan uids plus a single deprecated planUid. setPlans, fromProtobuf and
 * readObject each write to more than one of these forms, and getPlanUids merges them. The object
 * converts to and from a LegacyStructure.TargetComputerUsage protobuf message and also supports
 * Java serialization, where readObject fills in fields that a stream left null. The plan
 * collections are accessed under the instance lock, while the scalar fields have plain
 * unsynchronized getters and setters.
 */
package com.ixlatra.common;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.keys.AbstractGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.protos.ProtoException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

/**
 * Information about a source/target backup relationship.
 */
public class TargetComputerUsage implements Serializable {
    /**
     * Changing this value makes streams written with the current value fail to deserialize.
     */
    private static final long serialVersionUID = 7633560237507969674L;
    /**
     * Used by the no-argument log() method.
     */
    protected static final Logger log = LoggerFactory.getLogger(TargetComputerUsage.class);
    private long sourceGuid;
    private long targetGuid;
    /**
     * Nullable; when null it is left out of both the protobuf message and the log string.
     */
    private Long destinationGuid;
    private MountVersionTx mountVersionTx;
    private Computer mountPeerOverride;

    /**
     * Starts at 1 and is always written to the protobuf; fromProtobuf overwrites it only when the
     * message carries the field.
     */
    private int archiveHashStrategyVersion = 1;

    /**
     * Mutated in place by setPlans and fromProtobuf; getPlans hands out copies, so callers never
     * hold this list itself.
     */
    @GuardedBy("this")
    private List<TargetComputerUsagePlan> plans = Lists.newArrayList();

    /**
     * fromProtobuf and setPlans only add to this set and never remove from it; getPlanUids reports
     * it together with the uids of the plans list.
     */
    @Deprecated
    @GuardedBy("this")
    private Set<PlanUid> planUids = new HashSet<>();
    /**
     * The setter rejects ARCHIVE_V2, but fromProtobuf assigns whatever name the message carries
     * without that check.
     */
    private ArchiveType archiveType = ArchiveType.ARCHIVE_V1;

    /**
     * Set by setPlans to one uid from the merged set, and by fromProtobuf from the deprecated
     * single-uid field; toProtobuf writes it only when planUids is non-null.
     */
    @Deprecated
    @VisibleForTesting
    protected PlanUid planUid;
    /**
     * These counters are nullable; null means the value was never set, and toProtobuf leaves the
     * field out of the message.
     */
    private Long archiveBytes;
    private Long selectedBytes;
    private Long selectedFiles;
    private Long todoBytes;
    private Long todoFiles;
    /**
     * The three timestamps travel in the protobuf as epoch milliseconds via getTime and are
     * rebuilt with new Date(long).
     */
    private Date lastActivity;
    private Date lastCompletedBackup;
    private Date lastConnected;
    private Double percentComplete;

    /**
     * Starts with both guids at 0; fromProtobuf fills the fields afterwards.
     */
    public TargetComputerUsage() {
    }

    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public Long getDestinationGuid() {
        return destinationGuid;
    }

    public void setDestinationGuid(Long destinationGuid) {
        this.destinationGuid = destinationGuid;
    }

    public MountVersionTx getMountVersionTx() {
        return mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    public Computer getMountPeerOverride() {
        return mountPeerOverride;
    }

    public void setMountPeerOverride(Computer mountPeerOverride) {
        this.mountPeerOverride = mountPeerOverride;
    }

    public Long getArchiveBytes() {
        return archiveBytes;
    }

    public void setArchiveBytes(Long archiveBytes) {
        this.archiveBytes = archiveBytes;
    }

    public Long getSelectedBytes() {
        return selectedBytes;
    }

    public void setSelectedBytes(Long selectedBytes) {
        this.selectedBytes = selectedBytes;
    }

    public Long getSelectedFiles() {
        return selectedFiles;
    }

    public void setSelectedFiles(Long selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public Long getTodoBytes() {
        return todoBytes;
    }

    public void setTodoBytes(Long todoBytes) {
        this.todoBytes = todoBytes;
    }

    public Long getTodoFiles() {
        return todoFiles;
    }

    public void setTodoFiles(Long todoFiles) {
        this.todoFiles = todoFiles;
    }

    /**
     * @return the lastActivity
     */
    public Date getLastActivity() {
        return lastActivity;
    }

    /**
     * @param lastActivity
     *            the lastActivity to set
     */
    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public Date getLastCompletedBackup() {
        return lastCompletedBackup;
    }

    public void setLastCompletedBackup(Date lastCompletedBackup) {
        this.lastCompletedBackup = lastCompletedBackup;
    }

    public Date getLastConnected() {
        return lastConnected;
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

    public void setArchiveHashStrategyVersion(int version) {
        this.archiveHashStrategyVersion = version;
    }

    public int getArchiveHashStrategyVersion() {
        return this.archiveHashStrategyVersion;
    }

    /**
     * Builds a fresh set from the deprecated planUids plus the uid of every plan in the list, so
     * duplicates collapse. Example: planUids {A} and plans with uids A and B give {A, B}. Callers
     * may modify the returned set without affecting this object.
     */
    public synchronized Set<PlanUid> getPlanUids() {
        final HashSet<PlanUid> planUids = Sets.newHashSet();
        if (this.planUids != null) {
            planUids.addAll(this.planUids);
        }
        if (plans != null) {
            planUids.addAll(plans.stream().map(TargetComputerUsagePlan::getPlanUid).toList());
        }
        return planUids;
    }

    /**
     * Returns a copy taken under the lock, so a caller can iterate it while another thread calls
     * setPlans.
     */
    public synchronized List<TargetComputerUsagePlan> getPlans() {
        return Lists.newArrayList(plans);
    }

    public synchronized void setPlans(TargetComputerUsagePlan... plans) {
        setPlans(Lists.newArrayList(plans));
    }

    /**
     * Replaces the contents of the existing list rather than the reference, then refreshes both
     * deprecated fields. The argument must not be null. Because getPlanUids still includes the old
     * planUids, earlier uids survive. Example: planUids {A} and new plans [B] leave planUids as
     * {A, B}.
     */
    public synchronized void setPlans(List<TargetComputerUsagePlan> plans) {
        this.plans.clear();
        this.plans.addAll(plans);

        // findAny on a HashSet stream, so when several uids exist, which one becomes planUid is
        // unspecified; it is null only when both sources are empty.
        this.planUid = getPlanUids().stream().findAny().orElse(null);
        // Reassigns the deprecated set to the merged union, so it now contains every uid of the
        // new plans.
        planUids = getPlanUids();
    }

    public ArchiveType getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(ArchiveType archiveType) {
        // Throws IllegalArgumentException for ARCHIVE_V2; null passes this check and is stored.
        Preconditions.checkArgument(archiveType != ArchiveType.ARCHIVE_V2, "Unexpected archive type %s", archiveType);
        this.archiveType = archiveType;
    }

    @Override
    public String toString() {
        // Includes the full plan list, unlike the summary that log() prints.
        return toLogString(true);
    }

    /**
     * With includePlans false, the plans are omitted so that log() can print each plan on its own
     * line. The source and target guids are formatted by BackupId.getIdPair, and the numeric and
     * date fields are printed even when they are null.
     */
    private String toLogString(boolean includePlans) {
        StringBuilder sb = new StringBuilder();
        // hashCode is the overridden content-based one, so two equal instances print the same
        // number.
        sb.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        sb.append(BackupId.getIdPair(sourceGuid, targetGuid));
        if (destinationGuid != null) {
            sb.append(", destinationGuid=").append(destinationGuid);
        }
        if (mountVersionTx != null) {
            sb.append(", mountVersionTx=").append(mountVersionTx);
        }
        if (mountPeerOverride != null) {
            sb.append(", mountPeerOverride=").append(mountPeerOverride);
        }
        // Shows only the deprecated set, not the union that getPlanUids returns.
        if (planUids != null) {
            sb.append(", planUids=").append(planUids);
        }
        if (plans != null && includePlans) {
            sb.append(", plans=").append(plans);
        }
        if (archiveType != null) {
            sb.append(", archiveType=").append(archiveType);
        }
        sb.append(", archiveBytes=").append(archiveBytes);
        sb.append(", selectedBytes=").append(selectedBytes);
        sb.append(", selectedFiles=").append(selectedFiles);
        sb.append(", todoBytes=").append(todoBytes);
        sb.append(", todoFiles=").append(todoFiles);
        sb.append(", lastActivity=").append(lastActivity);
        sb.append(", lastCompletedBackup=").append(lastCompletedBackup);
        sb.append(", lastConnected=").append(lastConnected);
        sb.append(", percentComplete=").append(percentComplete);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Optional fields are set only when non-null, so a receiver's has checks can tell an absent
     * value from a zero. Synchronized so that plans and planUids are read consistently.
     */
    public synchronized Message toProtobuf() {
        LegacyStructure.TargetComputerUsage.Builder b = LegacyStructure.TargetComputerUsage.newBuilder();
        b.setSourceGuid(sourceGuid);
        b.setTargetGuid(targetGuid);
        // The guids and the hash strategy version are always set, even when they are 0.
        b.setArchiveHashStrategyVersion(archiveHashStrategyVersion);
        if (destinationGuid != null) {
            b.setDestinationGuid(destinationGuid);
        }
        if (mountVersionTx != null) {
            // Relies on the nested objects' toProtobuf returning these exact message types; any
            // other type throws ClassCastException.
            b.setMountVersionTx((LegacyStructure.MountVersionTx) mountVersionTx.toProtobuf());
        }
        if (mountPeerOverride != null) {
            b.setMountPeerOverride((CoreStructure.Computer) mountPeerOverride.toProtobuf());
        }
        if (archiveBytes != null) {
            b.setArchiveBytes(archiveBytes);
        }
        if (lastActivity != null) {
            b.setLastActivity(lastActivity.getTime());
        }
        if (lastCompletedBackup != null) {
            b.setLastCompletedBackup(lastCompletedBackup.getTime());
        }
        if (lastConnected != null) {
            b.setLastConnected(lastConnected.getTime());
        }
        if (percentComplete != null) {
            b.setPercentComplete(percentComplete);
        }
        if (selectedBytes != null) {
            b.setSelectedBytes(selectedBytes);
        }
        if (selectedFiles != null) {
            b.setSelectedFiles(selectedFiles);
        }
        if (todoBytes != null) {
            b.setTodoBytes(todoBytes);
        }
        if (todoFiles != null) {
            b.setTodoFiles(todoFiles);
        }
        // The deprecated single uid is written only inside this branch, so it is dropped whenever
        // planUids is null.
        if (planUids != null) {
            b.addAllPlanUids(planUids.stream().map(AbstractGuid::asPrimitive).collect(Collectors.toSet()));
            if (planUid != null) {
                b.setPlanUidDeprected(planUid.asPrimitive());
            }
        }
        if (plans != null) {
            b.addAllPlans(plans.stream().map(TargetComputerUsagePlan::toProtobuf).collect(Collectors.toList()));
        }
        if (archiveType != null) {
            // Maps the enum by constant name; a name missing from CoreStructure.ArchiveType makes
            // valueOf throw IllegalArgumentException.
            b.setArchiveType(CoreStructure.ArchiveType.valueOf(archiveType.name()));
        }
        // This runs only when assertions are enabled with -ea.
        assert (b.isInitialized());
        return b.build();
    }

    /**
     * Merges the message into the current state: absent fields keep their present values, and
     * plans and plan uids are appended rather than replaced. Applying the same message twice
     * duplicates its entries in the plans list, while the set dedupes the uids.
     */
    public synchronized void fromProtobuf(Message message) throws ProtoException {
        // Any message of another type is rejected with ProtoException.
        if (message instanceof LegacyStructure.TargetComputerUsage msg) {
            if (msg.hasSourceGuid()) {
                sourceGuid = msg.getSourceGuid();
            }
            if (msg.hasTargetGuid()) {
                targetGuid = msg.getTargetGuid();
            }
            if (msg.hasDestinationGuid()) {
                destinationGuid = msg.getDestinationGuid();
            }
            if (msg.hasMountVersionTx()) {
                // The nested object is built and filled before it is assigned, so if its
                // fromProtobuf throws, the previous mountVersionTx stays in place.
                MountVersionTx m = new MountVersionTx();
                m.fromProtobuf(msg.getMountVersionTx());
                mountVersionTx = m;
            }
            if (msg.hasMountPeerOverride()) {
                Computer s = new Computer();
                s.fromProtobuf(msg.getMountPeerOverride());
                mountPeerOverride = s;
            }
            if (msg.hasArchiveBytes()) {
                archiveBytes = msg.getArchiveBytes();
            }
            if (msg.hasLastActivity()) {
                lastActivity = new Date(msg.getLastActivity());
            }
            if (msg.hasLastCompletedBackup()) {
                lastCompletedBackup = new Date(msg.getLastCompletedBackup());
            }
            if (msg.hasLastConnected()) {
                lastConnected = new Date(msg.getLastConnected());
            }
            if (msg.hasPercentComplete()) {
                percentComplete = msg.getPercentComplete();
            }
            if (msg.hasSelectedBytes()) {
                selectedBytes = msg.getSelectedBytes();
            }
            if (msg.hasSelectedFiles()) {
                selectedFiles = msg.getSelectedFiles();
            }
            if (msg.hasTodoBytes()) {
                todoBytes = msg.getTodoBytes();
            }
            if (msg.hasTodoFiles()) {
                todoFiles = msg.getTodoFiles();
            }

            if (msg.hasArchiveHashStrategyVersion()) {
                archiveHashStrategyVersion = msg.getArchiveHashStrategyVersion();
            }

            // Converts each primitive id back to a PlanUid and adds it to the existing set.
            if (msg.getPlanUidsCount() > 0) {
                planUids.addAll(msg.getPlanUidsList().stream().map(PlanUid::of).collect(Collectors.toSet()));
            }

            if (msg.getPlansCount() > 0) {
                // Each plan message becomes a new TargetComputerUsagePlan appended to the list;
                // existing plans are kept.
                for (LegacyStructure.TargetComputerUsagePlan p : msg.getPlansList()) {
                    final TargetComputerUsagePlan plan = new TargetComputerUsagePlan();
                    plan.fromProtobuf(p);
                    plans.add(plan);
                }
            }

            //noinspection deprecation
            if (msg.hasPlanUidDeprected()) {
                // The legacy single uid is both added to the set and kept as planUid, matching
                // what readObject does with the same field.
                planUids.add(PlanUid.of(msg.getPlanUidDeprected()));
                planUid = PlanUid.of(msg.getPlanUidDeprected());
            }
            if (msg.hasArchiveType()) {
                // Maps by name in the reverse direction of toProtobuf; unlike setArchiveType,
                // ARCHIVE_V2 is not rejected here.
                archiveType = ArchiveType.valueOf(msg.getArchiveType().name());
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }

    /**
     * Combines every field that equals compares, including both deprecated plan fields, so equal
     * objects hash alike. The value changes when any mutable field changes, so an instance should
     * not be mutated while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((archiveBytes == null) ? 0 : archiveBytes.hashCode());
        result = prime * result + archiveHashStrategyVersion;
        result = prime * result + ((archiveType == null) ? 0 : archiveType.hashCode());
        result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
        result = prime * result + ((lastActivity == null) ? 0 : lastActivity.hashCode());
        result = prime * result + ((lastCompletedBackup == null) ? 0 : lastCompletedBackup.hashCode());
        result = prime * result + ((lastConnected == null) ? 0 : lastConnected.hashCode());
        result = prime * result + ((mountPeerOverride == null) ? 0 : mountPeerOverride.hashCode());
        result = prime * result + ((mountVersionTx == null) ? 0 : mountVersionTx.hashCode());
        result = prime * result + ((percentComplete == null) ? 0 : percentComplete.hashCode());
        result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
        result = prime * result + ((planUids == null) ? 0 : planUids.hashCode());
        result = prime * result + ((plans == null) ? 0 : plans.hashCode());
        result = prime * result + ((selectedBytes == null) ? 0 : selectedBytes.hashCode());
        result = prime * result + ((selectedFiles == null) ? 0 : selectedFiles.hashCode());
        result = prime * result + Long.hashCode(sourceGuid);
        result = prime * result + Long.hashCode(targetGuid);
        result = prime * result + ((todoBytes == null) ? 0 : todoBytes.hashCode());
        result = prime * result + ((todoFiles == null) ? 0 : todoFiles.hashCode());
        return result;
    }

    /**
     * Compares field by field with null-aware checks. Because getClass is used, an instance of a
     * subclass is never equal to a base instance. Two objects with the same plans but different
     * deprecated planUids or planUid are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TargetComputerUsage other = (TargetComputerUsage) obj;
        if (archiveBytes == null) {
            if (other.archiveBytes != null) {
                return false;
            }
        } else if (!archiveBytes.equals(other.archiveBytes)) {
            return false;
        }
        if (archiveHashStrategyVersion != other.archiveHashStrategyVersion) {
            return false;
        }
        // Enum constants are singletons, so identity comparison is enough.
        if (archiveType != other.archiveType) {
            return false;
        }
        if (destinationGuid == null) {
            if (other.destinationGuid != null) {
                return false;
            }
        } else if (!destinationGuid.equals(other.destinationGuid)) {
            return false;
        }
        if (lastActivity == null) {
            if (other.lastActivity != null) {
                return false;
            }
        } else if (!lastActivity.equals(other.lastActivity)) {
            return false;
        }
        if (lastCompletedBackup == null) {
            if (other.lastCompletedBackup != null) {
                return false;
            }
        } else if (!lastCompletedBackup.equals(other.lastCompletedBackup)) {
            return false;
        }
        if (lastConnected == null) {
            if (other.lastConnected != null) {
                return false;
            }
        } else if (!lastConnected.equals(other.lastConnected)) {
            return false;
        }
        if (mountPeerOverride == null) {
            if (other.mountPeerOverride != null) {
                return false;
            }
        } else if (!mountPeerOverride.equals(other.mountPeerOverride)) {
            return false;
        }
        if (mountVersionTx == null) {
            if (other.mountVersionTx != null) {
                return false;
            }
        } else if (!mountVersionTx.equals(other.mountVersionTx)) {
            return false;
        }
        if (percentComplete == null) {
            if (other.percentComplete != null) {
                return false;
            }
        } else if (!percentComplete.equals(other.percentComplete)) {
            return false;
        }
        if (planUid == null) {
            if (other.planUid != null) {
                return false;
            }
        } else if (!planUid.equals(other.planUid)) {
            return false;
        }
        if (planUids == null) {
            if (other.planUids != null) {
                return false;
            }
        } else if (!planUids.equals(other.planUids)) {
            return false;
        }
        if (plans == null) {
            if (other.plans != null) {
                return false;
            }
        } else if (!plans.equals(other.plans)) {
            return false;
        }
        if (selectedBytes == null) {
            if (other.selectedBytes != null) {
                return false;
            }
        } else if (!selectedBytes.equals(other.selectedBytes)) {
            return false;
        }
        if (selectedFiles == null) {
            if (other.selectedFiles != null) {
                return false;
            }
        } else if (!selectedFiles.equals(other.selectedFiles)) {
            return false;
        }
        // The primitive guids are compared by value.
        if (sourceGuid != other.sourceGuid) {
            return false;
        }
        if (targetGuid != other.targetGuid) {
            return false;
        }
        if (todoBytes == null) {
            if (other.todoBytes != null) {
                return false;
            }
        } else if (!todoBytes.equals(other.todoBytes)) {
            return false;
        }
        if (todoFiles == null) {
            if (other.todoFiles != null) {
                return false;
            }
        } else if (!todoFiles.equals(other.todoFiles)) {
            return false;
        }
        return true;
    }

    /**
     * During deserialization the field initializers do not run, so any field that the stream
     * leaves null is replaced here with the default the constructors would have given.
     */
    private void readObject(java.io.ObjectInputStream o)
            throws IOException, ClassNotFoundException {
        o.defaultReadObject();
        // A stream that carries no archive type is treated as ARCHIVE_V1.
        if (archiveType == null) {
            archiveType = ArchiveType.ARCHIVE_V1;
        }
        if (planUids == null) {
            planUids = new HashSet<>();
        }
        // Folds the legacy single uid into the set, so getPlanUids and toProtobuf report it as
        // well.
        if (planUid != null) {
            planUids.add(planUid);
        }
        // Recreates the list so that later setPlans and fromProtobuf calls can mutate it in place.
        if (plans == null) {
            plans = Lists.newArrayList();
        }
    }

    /**
     * Logs through the class-level logger.
     */
    public void log() {
        log(log);
    }

    /**
     * Logs a summary without plans first, then one line per plan. getPlans copies the list under
     * the lock, so the lock is not held while the lines are written.
     */
    public void log(Logger log) {
        log.info("SocialNetworkModel.targetComputerUsage=" + toLogString(false));
        if (plans != null) {
            for (TargetComputerUsagePlan plan : getPlans()) {
                log.info("SocialNetworkModel.targetComputerUsage.plan=" + plan);
            }
        }
    }
}
