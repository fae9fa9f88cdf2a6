/*
 * Lists the outcomes of checking whether a device can be locked, and gives each one a readable
 * message through toString. It converts to and from the protobuf LockableResult enum by matching
 * constant names, and only OK counts as lockable.
 */
package com.renrilin.accesslock;

import com.renrilin.protos.shared.accesslock.AccessLockMessages;

public enum AccessLockCheckResult {
    OK("Device appears to be lockable."),
    UNKNOWN("Unknown failure"),
    UNSUPPORTED_OS("OS is not supported."),
    NOT_ROOT_INSTALL("LorbeTec not installed as root/adminstrator."),
    HELPER_APP_UNKNOWN_STATUS("Failed to get status or attributes of helper application."),
    HELPER_APP_MISSING("Did not find helper application at the expected location."),
    HELPER_APP_NOT_FILE("Item at helper application path is not a file."),
    HELPER_APP_NOT_EXECUTABLE("Can't execute helper application."),
    HELPER_APP_WRONG_OWNER("Helper application has a different owner than expected."),
    HELPER_APP_FAILED("Helper application returned an error."),
    NO_LOCKABLE_VOLUMES("No lockable volumes found.");

    private final String value;

    AccessLockCheckResult(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Looks up the constant with the same name as the protobuf value, so a protobuf value with no
     * matching constant here makes Enum.valueOf throw IllegalArgumentException.
     */
    public static AccessLockCheckResult fromProtobuf(final AccessLockMessages.AccessLockEnableResponse.LockableResult resultType) {
        return Enum.valueOf(AccessLockCheckResult.class, resultType.name());
    }

    /**
     * Uses the same name match in reverse, so any constant added here needs a protobuf value with
     * the same name before it can be converted.
     */
    public static AccessLockMessages.AccessLockEnableResponse.LockableResult toProtobuf(final AccessLockCheckResult resultType) {
        return Enum.valueOf(AccessLockMessages.AccessLockEnableResponse.LockableResult.class, resultType.name());
    }

    public AccessLockMessages.AccessLockEnableResponse.LockableResult toProtobuf() {
        return toProtobuf(this);
    }

    public boolean isLockable() {
        return this.equals(OK);
    }
}
