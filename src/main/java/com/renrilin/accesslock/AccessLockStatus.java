/*
 * Read-only view of the outcome of an access-lock enable attempt: the lockability check,
 * passphrase, computer GUID, per-volume results and errors. It also converts itself to the
 * protobuf response.
 */
package com.renrilin.accesslock;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.protos.shared.accesslock.AccessLockMessages;

import java.util.List;

public interface AccessLockStatus {
    AccessLockCheckResult getLockableResult();
    String getPassphrase();
    ComputerGuid getGuid();
    List<VolumeStatus> getVolumes();
    List<String> getErrors();
    boolean isDeviceRestarting();
    boolean hasClientResponse();
    AccessLockMessages.AccessLockEnableResponse toProtobuf();
}
