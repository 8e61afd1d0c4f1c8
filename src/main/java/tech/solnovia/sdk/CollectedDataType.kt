package tech.solnovia.sdk

/**
 * The kinds of collected data, each sent through its own endpoint.
 */
enum class CollectedDataType {
    GPS,
    CELL,
    WIFI,
    APP,
    PC_APP,
    DEVICE
}
