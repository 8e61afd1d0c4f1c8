/*
 * Abstracts getting the current date and time as strings and checking date order.
 */
package tech.solnovia

interface DateServices {
    fun getCurrentDate(): String
    fun getCurrentDateTime(): String

    fun compare(date: String?, greaterThan: String?): Boolean
}
