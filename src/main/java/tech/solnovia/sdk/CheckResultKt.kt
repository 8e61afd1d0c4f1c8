/*
 * Builds CheckResult values. It provides two frozen placeholders with no request data and interval
 * 0, one in WAITING and one in IDLE, plus a converter from a nullable CheckStatus. The converter
 * copies the status fields one for one. It turns an empty error list into null and falls back to
 * the IDLE placeholder when the status is null.
 */
@file:JvmName("CheckResultKt")

package tech.solnovia.sdk

import tech.solnovia.freeze
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus

/**
 * WAITING placeholder with interval 0 and INTERVAL as the next check type.
 */
public val waitingEmptyCheckResult: CheckResult = CheckResult(
        requestId = null,
        status = CheckResponseStatus.WAITING,
        errorCodes = null,
        interval = 0,
        nextCheckType = CheckRequestType.INTERVAL,
        jwt = null,
        userId = null,
        clientId = null,
        country = null,
        state = null,
        latitude = null,
        longitude = null,
).freeze()

/**
 * Returned by toResult whenever its receiver is null.
 */
public val emptyCheckResult: CheckResult = CheckResult(
        requestId = null,
        status = CheckResponseStatus.IDLE,
        errorCodes = null,
        interval = 0,
        nextCheckType = CheckRequestType.INTERVAL,
        jwt = null,
        userId = null,
        clientId = null,
        country = null,
        state = null,
        latitude = null,
        longitude = null,
).freeze()

public fun CheckStatus?.toResult(): CheckResult {
    // With run, the fields below read straight from the CheckStatus, and a null receiver skips
    // both construction and freeze.
    return this?.run {
        CheckResult(
                requestId = requestId,
                status = status,
                errorCodes = if (errors.isNotEmpty()) {
                    errors.toList()
                } else null,
                interval = nextCheckInterval,
                nextCheckType = nextCheckType,
                jwt = jwt,
                jurisdictionArea = jurisdictionArea?.let { XpointSdkApi.JurisdictionArea(id = it.id, name = it.name) },
                userId = userId,
                clientId = clientId,
                country = country,
                state = state,
                latitude = latitude,
                longitude = longitude,
        )
    }?.freeze() ?: emptyCheckResult
}
