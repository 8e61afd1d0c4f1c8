/*
 * Adapts Kermit log output to a single string callback; severity and tag are not passed on.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity

class CommonSdkLoggingCallbackClosure(
    private val callback: (String) -> Unit
) : LogWriter() {

    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        // A throwable's stack trace is appended after a newline, so the callback receives one
        // string.
        val msgPlusThrowable =
            if (throwable == null)
                message
            else
                message + '\n' + throwable.stackTraceToString()
        callback(msgPlusThrowable)
    }

}
