/*
 * Exposes a CheckResponseError's description under the extra read-only name reason.
 */
@file:JvmName("CheckResponseErrorKt")

package tech.solnovia.sdk

public val CheckResponseError.reason: String
    get() = description
