package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the wire value.
 */
@Serializable
enum class MetricType {
    FULL_TIME,
    TIME_TO_FIRST_CHECK,
    NUM_OF_ATTEMPTS,
    INIT_REQUEST_RESPONSE_TIME,
    AVERAGE_FORCE_RESULT_TIME,
    GPS_COLLECTION_TIME,
    GPS_SEND_TIME,
    WIFI_COLLECTION_TIME,
    CELL_COLLECTION_TIME,
    DEVICEINFO_COLLECTION_TIME,
    APP_COLLECTION_TIME
}
