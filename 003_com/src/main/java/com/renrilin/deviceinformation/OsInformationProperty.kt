/*
 * Defines an enum of OS information properties, each carrying its dotted string key in value.
 */
package com.renrilin.deviceinformation

enum class OsInformationProperty(val value: String) {
    OS_ROLE("os.role")
}
