/*
 * Converts DTO jurisdiction areas to the public API type and builds slash-separated keys.
 */
@file:JvmName("CommonSdkKt")

package tech.solnovia.sdk

import tech.solnovia.dto.JurisdictionArea

internal fun JurisdictionArea.toApiArea(): XpointSdkApi.JurisdictionArea {
    return XpointSdkApi.JurisdictionArea(id, name)
}

/**
 * Null values are dropped before joining, so keyOf("a", null, "b") gives "a/b".
 */
fun <T> keyOf(vararg values: T): String = values.filterNotNull().joinToString("/")
