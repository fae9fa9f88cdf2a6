/*
 * Mutable implementation of AccessLockStatus whose setters and adders return this, so calls can be
 * chained while a status is built. An instance starts empty, or copies another status, or reads a
 * protobuf AccessLockEnableResponse, and toProtobuf writes the same fields back out. Volumes go
 * through VolumeStatusImpl and the result through AccessLockCheckResult in both directions, and a
 * GUID being present marks a client response.
 */
package com.renrilin.accesslock;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.protos.shared.accesslock.AccessLockMessages;

import java.util.ArrayList;
import java.util.List;

public class AccessLockStatusImpl implements AccessLockStatus {
    private final List<VolumeStatus> volumes = new ArrayList<>();
    /**
     * Starts as UNKNOWN so that an instance where no result was ever set still has a status to
     * write in toProtobuf.
     */
    private AccessLockCheckResult lockableResult = AccessLockCheckResult.UNKNOWN;
    private String passphrase = null;
    private ComputerGuid guid = null;
    private final List<String> errors = new ArrayList<>();
    private boolean isDeviceRestarting = false;

    /**
     * The volume and error lists are new containers holding the other instance's element
     * references, so the VolumeStatus objects themselves are shared.
     */
    public AccessLockStatusImpl(final AccessLockStatus other) {
        this.volumes.addAll(other.getVolumes());
        this.lockableResult = other.getLockableResult();
        this.passphrase = other.getPassphrase();
        if (other.getGuid() != null) {
            // make a copy rather than sharing the other instance's ComputerGuid
            this.guid = new ComputerGuid(other.getGuid().toString());
        }
        this.errors.addAll(other.getErrors());
        this.isDeviceRestarting = other.isDeviceRestarting();
    }

    /* Build from protobuf response values */
    public AccessLockStatusImpl(final AccessLockMessages.AccessLockEnableResponse response) {
        // Repeated fields are appended, and optional fields are copied only when present, so
        // absent ones keep their defaults of UNKNOWN, null and false.
        addVolumeStatus(response.getVolumeList());

        if (response.hasStatus()) {
            setLockableResult(AccessLockCheckResult.fromProtobuf(response.getStatus()));
        }

        if (response.hasPassphrase()) {
            setPassphrase(response.getPassphrase());
        }

        // Setting the GUID here is what makes hasClientResponse return true for a status read from
        // a response.
        if (response.hasGuid()) {
            setGuid(response.getGuid());
        }

        addErrors(response.getErrorList());

        if (response.hasIsDeviceRestarting()) {
            setDeviceRestarting(response.getIsDeviceRestarting());
        }
    }

    public AccessLockStatusImpl() { }

    @Override
    public AccessLockCheckResult getLockableResult() {
        return this.lockableResult;
    }

    public AccessLockStatusImpl setLockableResult(final AccessLockCheckResult lockableResult) {
        this.lockableResult = lockableResult;
        return this;
    }

    /*
     * Passphrase - mutable
     */
    @Override
    public String getPassphrase() {
        return this.passphrase;
    }

    public AccessLockStatusImpl setPassphrase(final String password) {
        this.passphrase = password;
        return this;
    }

    /*
     * Guid - mutable
     */
    @Override
    public ComputerGuid getGuid() {
        return this.guid;
    }

    public AccessLockStatusImpl setGuid(final ComputerGuid guid) {
        this.guid = guid;
        return this;
    }

    public AccessLockStatusImpl setGuid(final String guid) {
        setGuid(new ComputerGuid(guid));
        return this;
    }

    /**
     * Turns the number into its decimal string, for example 42 becomes "42", and then takes the
     * string overload.
     */
    public AccessLockStatusImpl setGuid(final long guid) {
        return setGuid(Long.valueOf(guid).toString());
    }

    /*
     * Volume Status - mutable to allow for building
     */
    public AccessLockStatusImpl addVolumeStatus(final List<AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus> volumes) {
        // Wraps each protobuf volume in a new VolumeStatusImpl and appends it, so earlier volumes
        // stay in place.
        volumes.forEach(volume -> this.volumes.add(new VolumeStatusImpl(volume)));
        return this;
    }

    public AccessLockStatusImpl addVolumeStatus(final VolumeStatus status) {
        this.volumes.add(status);
        return this;
    }

    @Override
    public List<VolumeStatus> getVolumes() {
        // Returns the internal list itself, so changes a caller makes to it show up in this status
        // and in later toProtobuf output.
        return this.volumes;
    }

    /*
     * Errors - mutable to allow for building
     */
    public AccessLockStatusImpl addErrors(final List<String> errors) {
        this.errors.addAll(errors);
        return this;
    }

    public AccessLockStatusImpl addError(final String error) {
        this.errors.add(error);
        return this;
    }

    @Override
    public List<String> getErrors() {
        return this.errors;
    }

    @Override
    public AccessLockMessages.AccessLockEnableResponse toProtobuf() {
        final AccessLockMessages.AccessLockEnableResponse.Builder builder = AccessLockMessages.AccessLockEnableResponse.newBuilder();
        // A null guid or passphrase is left unset, since protobuf setters reject null.
        if (getGuid() != null) {
            builder.setGuid(getGuid().toString());
        }
        if (getPassphrase() != null) {
            builder.setPassphrase(getPassphrase());
        }
        // The restart flag and the status are always written, and errors keep their list order.
        builder.setIsDeviceRestarting(isDeviceRestarting())
        .addAllError(getErrors())
        .setStatus(getLockableResult().toProtobuf());

        // Volumes are added in list order, each converted by its own toProtobuf.
        getVolumes().forEach(volume -> builder.addVolume(volume.toProtobuf()));

        return builder.build();
    }

    public AccessLockStatusImpl setDeviceRestarting(final boolean deviceRestarting) {
        this.isDeviceRestarting = deviceRestarting;
        return this;
    }

    @Override
    public boolean isDeviceRestarting() {
        return this.isDeviceRestarting;
    }

    @Override
    public boolean hasClientResponse() {
        // Depends only on the GUID, so a status with a passphrase or volumes but no GUID still
        // reports no client response.
        return this.guid != null;
    }
}
