/*
 * Mutable, chainable implementation of VolumeStatus that is either filled from a protobuf volume
 * status or built step by step through setters. toProtobuf writes the same fields back, converting
 * the lock outcome through VolumeLockResult.
 */
package com.renrilin.accesslock;

import com.renrilin.protos.shared.accesslock.AccessLockMessages;

import java.util.ArrayList;
import java.util.List;

public class VolumeStatusImpl implements VolumeStatus {
    private String name;
    private boolean isOsVolume;
    private VolumeLockResult lockResult;
    private final List<String> errors = new ArrayList<>();

    /**
     * Reads all four fields in one chain, and the protobuf status passes through
     * VolumeLockResult.fromProtobuf.
     */
    public VolumeStatusImpl(final AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus status) {
        setName(status.getName())
        .setOsVolume(status.getIsOsVolume())
        .setLockResult(VolumeLockResult.fromProtobuf(status.getStatus()))
        .addErrors(status.getErrorList());
    }

    /**
     * Leaves name and lockResult null, so setName and setLockResult or setLocked must run before
     * toProtobuf.
     */
    public VolumeStatusImpl() { }

    @Override
    public String getName() {
        return this.name;
    }

    public VolumeStatusImpl setName(final String name) {
        this.name = name;
        return this;
    }

    @Override
    public boolean isOsVolume() {
        return this.isOsVolume;
    }

    public VolumeStatusImpl setOsVolume(final boolean isOsVolume) {
        this.isOsVolume = isOsVolume;
        return this;
    }

    @Override
    public VolumeLockResult getLockResult() {
        return this.lockResult;
    }

    public VolumeStatusImpl setLockResult(final VolumeLockResult lockResult) {
        this.lockResult = lockResult;
        return this;
    }

    /**
     * Maps true to LOCKED and false to NOT_LOCKED.
     */
    public VolumeStatusImpl setLocked(final boolean locked) {
        if (locked) {
            setLockResult(VolumeLockResult.LOCKED);
        } else {
            setLockResult(VolumeLockResult.NOT_LOCKED);
        }
        return this;
    }

    @Override
    public List<String> getErrors() {
        return this.errors;
    }

    @Override
    public String getErrorsAsString() {
        final StringBuilder sb = new StringBuilder();
        if (!this.errors.isEmpty()) {
            sb.append("Errors: ");
        }
        for (final String error : this.errors) {
            sb.append(error).append("; ");
        }
        return sb.toString();
    }

    public VolumeStatusImpl addErrors(final List<String> errors) {
        this.errors.addAll(errors);
        return this;
    }

    public VolumeStatusImpl addError(final String error) {
        this.errors.add(error);
        return this;
    }

    @Override
    public AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus toProtobuf() {
        final AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus.Builder builder = AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus.newBuilder();

        // Protobuf setters reject null, so a name and a lock result must have been set before this
        // call.
        builder.setName(getName())
        .setIsOsVolume(isOsVolume())
        .setStatus(getLockResult().toProtobuf())
        .addAllError(getErrors());

        return builder.build();
    }
}
