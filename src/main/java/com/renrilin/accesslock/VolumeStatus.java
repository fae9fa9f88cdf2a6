/*
 * Read-only view of one volume's lock attempt: name, whether it is the OS volume, the lock outcome
 * and errors, with conversion to protobuf.
 */
package com.renrilin.accesslock;

import com.renrilin.protos.shared.accesslock.AccessLockMessages;

import java.util.List;

public interface VolumeStatus {
    String getName();
    boolean isOsVolume();
    VolumeLockResult getLockResult();
    List<String> getErrors();
    String getErrorsAsString();
    AccessLockMessages.AccessLockEnableResponse.AccessLockVolumeStatus toProtobuf();
}
