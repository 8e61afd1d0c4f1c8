package tech.solnovia.sdk

import kotlinx.serialization.Serializable
import tech.solnovia.dto.CheckRequestType

/**
 * Result of a check as the SDK hands it to the app; interval is the seconds until the next check.
 */
@Serializable
public data class CheckResult(
    val requestId: String?,
    val status: CheckResponseStatus,
    val errorCodes: List<CheckResponseError>?,
    val interval: Int,
    val nextCheckType: CheckRequestType,
    val jwt: String? = null,
    val jurisdictionArea: XpointSdkApi.JurisdictionArea? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
