/*
 * Holds a plan uid plus an optional backup set id and name, and converts them to and from the
 * legacy protobuf message. The constructor unwraps the typed keys into primitives, and the getters
 * wrap them again, using Optional for the two fields that may be absent. toProtobuf sets only the
 * fields that are present. fromProtobuf overwrites only the fields the message carries, so on a
 * no-arg instance missing fields stay at 0 or null. equals and hashCode compare all three fields.
 */
package com.ixlatra.common;

import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.common.base.Preconditions;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Optional;

public class TargetComputerUsagePlan implements Serializable {

    private static final long serialVersionUID = -6904874024908569894L;

    private long planUid;
    /**
     * A boxed Long, so null can mean "no backup set" rather than being confused with an id of 0.
     */
    private Long backupSetId;
    private String backupSetName;

    public TargetComputerUsagePlan() {
    }

    public TargetComputerUsagePlan(PlanUid planUid, BackupSetId backupSetId, String backupSetName) {
        // A null plan uid throws a NullPointerException here, before asPrimitive is called. The
        // other two arguments may be null and then leave their fields unset.
        Preconditions.checkNotNull(planUid);
        this.planUid = planUid.asPrimitive();
        if (backupSetId != null) {
            this.backupSetId = backupSetId.asPrimitive();
        }
        if (backupSetName != null) {
            this.backupSetName = backupSetName;
        }
    }

    public PlanUid getPlanUid() {
        return PlanUid.of(planUid);
    }

    public Optional<BackupSetId> getBackupSetId() {
        return BackupSetId.ofNullable(backupSetId);
    }

    public Optional<String> getBackupSetName() {
        return Optional.ofNullable(backupSetName);
    }

    @Override
    public String toString() {
        StringBuilder bld = new StringBuilder();
        bld.append("[planUid=").append(planUid);
        if (backupSetId != null) {
            bld.append(", backupSetId=").append(backupSetId);
        }
        if (backupSetName != null) {
            bld.append(", backupSetName=").append(backupSetName);
        }
        bld.append("]");
        return bld.toString();
    }

    public LegacyStructure.TargetComputerUsagePlan toProtobuf() {
        LegacyStructure.TargetComputerUsagePlan.Builder builder = LegacyStructure.TargetComputerUsagePlan.newBuilder();
        builder.setPlanUid(planUid);
        if (backupSetId != null) {
            builder.setBackupSetId(backupSetId);
        }
        if (backupSetName != null) {
            builder.setBackupSetName(backupSetName);
        }
        return builder.build();
    }

    public void fromProtobuf(Message message) throws ProtoException {
        // A null message, or one of any other message type, skips this branch and ends in the
        // ProtoException below.
        if (message != null && (message instanceof LegacyStructure.TargetComputerUsagePlan)) {
            LegacyStructure.TargetComputerUsagePlan msg = (LegacyStructure.TargetComputerUsagePlan) message;
            if (msg.hasPlanUid()) {
                this.planUid = msg.getPlanUid();
            }
            if (msg.hasBackupSetId()) {
                this.backupSetId = msg.getBackupSetId();
            }
            if (msg.hasBackupSetName()) {
                this.backupSetName = msg.getBackupSetName();
            }
            return;
        }
        throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((backupSetId == null) ? 0 : backupSetId.hashCode());
        result = prime * result + ((backupSetName == null) ? 0 : backupSetName.hashCode());
        // Folds the 64-bit uid into an int by XORing its high and low halves. For example, 2^32+1
        // XOR 1 gives 2^32, which casts to 0.
        result = prime * result + (int) (planUid ^ (planUid >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TargetComputerUsagePlan other = (TargetComputerUsagePlan) obj;
        if (backupSetId == null) {
            if (other.backupSetId != null)
                return false;
        } else if (!backupSetId.equals(other.backupSetId))
            return false;
        if (backupSetName == null) {
            if (other.backupSetName != null)
                return false;
        } else if (!backupSetName.equals(other.backupSetName))
            return false;
        // The uid is a primitive, so == compares values directly.
        if (planUid != other.planUid)
            return false;
        return true;
    }

}
