package com.renrilin.deviceinformation.properties

/**
 * Describes the operating system on this machine.
 */
enum class OperatingSystemRole {
    SERVER,
    CLIENT,
    /**
     * For systems where the server versus client split does not apply.
     */
    NOT_APPLICABLE,
}
