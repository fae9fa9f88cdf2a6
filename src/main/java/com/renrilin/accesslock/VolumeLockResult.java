/*
 * Two-state lock outcome for one volume, with a readable message through toString, converted to
 * and from the protobuf LockResult enum by constant name.
 */
package com.renrilin.accesslock;

import com.renrilin.protos.shared.accesslock.AccessLockMessages;

public enum VolumeLockResult {
    LOCKED("Volume is locked"),
    NOT_LOCKED("Volume is not locked");

    private final String value;

    VolumeLockResult(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Matches by name, so a protobuf value not declared here makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    public static VolumeLockResult fromProtobuf(final AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus.LockResult resultType) {
        return Enum.valueOf(VolumeLockResult.class, resultType.name());
    }

    /**
     * Works because LOCKED and NOT_LOCKED must exist with these exact names in the protobuf enum.
     */
    public static AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus.LockResult toProtobuf(final VolumeLockResult resullType) {
        return Enum.valueOf(AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus.LockResult.class, resullType.name());
    }

    public AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus.LockResult toProtobuf() {
        return toProtobuf(this);
    }
}
