package com.renrilin.deviceinformation

/**
 * Extracted operating system information properties.
 */
enum class OsInformationProperty(val value: String) {
    /**
     * Operating system role i.e. server vs client.
     */
    OS_ROLE("os.role"),
}
