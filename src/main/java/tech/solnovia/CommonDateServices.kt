/*
 * Implements DateServices with kotlinx-datetime: it reads the system clock in the current system
 * time zone and returns ISO strings for today's date and the local date-time.
 */
package tech.solnovia

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class CommonDateServices : DateServices {
    override fun getCurrentDate(): String {
        return Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
    }

    override fun getCurrentDateTime(): String {
        return Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).toString()
    }

    override fun compare(date: String?, greaterThan: String?): Boolean {
        var isLater: Boolean = false
        try {
            // Equal dates give false, and a null or unparsable argument throws, which is caught
            // and reported as false.
            isLater = LocalDate.parse(date ?: "") > LocalDate.parse(greaterThan ?: "")
        } catch (e: Exception) {
            isLater = false
        }
        return isLater
    }


}
