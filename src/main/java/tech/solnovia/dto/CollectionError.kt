/*
 * Lists the reasons device data collection can fail, each paired with a readable description
 * string.
 */
package tech.solnovia.dto

enum class CollectionError(val description: String) {
    UNKNOWN("Unknown collection error"),
    ABSENCE("No source to collect data from"),
    FAILURE("General failure"),
    RESTRICTED("OS does not allow to collect specified data"),
    NEVER_REQUESTED("No permissions were requested to collect such type of data"),
    DENIED("User disallowed to collect such type of device data"),
    LOW_FIDELITY("Collect data has low fidelity"),
    NO_WIFI_MANAGER("No wifi service is available in device"),
}
