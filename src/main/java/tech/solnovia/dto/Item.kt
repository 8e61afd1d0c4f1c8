/*
 * Shared contract for records exposing an ad id, timestamp and nullable local id.
 */
package tech.solnovia.dto

interface Item {
    val adId: String
    val timestamp: Long
    val localId : Long?
}
