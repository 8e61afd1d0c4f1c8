/*
 * Serializable entry pairing a link with its expiration date, stored as an unparsed string.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignLogsResponseItem(
    val link: String,
    val expirationDate: String
)
