/*
 * Serializable record of a device's brand, model and OS version, with apiLevel null when absent.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val brand: String,
    val model: String,
    val osVersion: String,
    val apiLevel: Int? = null
)
