/*
 * Implements DateServices with Joda-Time: it gives today's date and the current local date-time in
 * the device's default zone as ISO strings, and compares two ISO date strings.
 */
package tech.solnovia

import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

class AndroidDateServices : DateServices {
    override fun getCurrentDate(): String {
        return LocalDate.now(DateTimeZone.getDefault()).toString()
    }

    override fun getCurrentDateTime(): String {
        return LocalDateTime.now(DateTimeZone.getDefault()).toString()
    }

    override fun compare(date: String?, greaterThan: String?): Boolean {
        var isLater: Boolean = false
        try {
            // Only a strictly later date gives true, so equal dates give false, and any parse
            // failure is caught and reported as false.
            isLater = LocalDate.parse(date ?: "") > LocalDate.parse(greaterThan ?: "")
        } catch (e: Exception) {
            isLater = false
        }
        return isLater
    }

}
