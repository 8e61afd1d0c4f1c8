package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import co.touchlab.kermit.KotlinLogging
import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.solnovia.AtomicReference
import tech.solnovia.CasList
import tech.solnovia.currentTimestamp
import tech.solnovia.dto.SignLogsRequest
import tech.solnovia.dto.SignLogsRequestItem

/**
 * Keeps the SDK's latest log lines; once submission is enabled it asks the log service whether
 * this device should send logs for the app's client key and, if so, uploads them.
 */
internal class LogSubmitter(
    private val scope: CoroutineScope,
    private val xpointApi: XpointApi,
    private val deviceId: String,
    private val platform: String,
    private val clientKey: () -> String?,
) {
    private val lines = CasList<String>()
    private val enabled = AtomicReference(false)

    init {
        // The writer goes into Kermit's shared config, so lines from every logger are kept, not
        // only this class's.
        KotlinLogging.config.logWriterList += object : LogWriter() {
            override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
                // Only the newest MAX_LINES lines stay; the 1001st line pushes out the oldest.
                lines.update { (it + "$currentTimestamp $severity $tag: $message").takeLast(MAX_LINES) }
            }
        }
    }

    fun enableSubmission() {
        if (enabled.compareAndSwap(false, true)) return
        scope.launch {
            val key = clientKey() ?: NO_CLIENT_KEY
            if (!xpointApi.shouldSendLogs(key, deviceId, platform = platform)) return@launch
            val fileName = "$deviceId-$currentTimestamp.log"
            // A failed signing doesn't stop the upload below; only a successful one is logged.
            runCatching {
                xpointApi.signLogs(
                    SignLogsRequest(listOf(SignLogsRequestItem(fileName, deviceId, "text/plain"))),
                    XpointApiImpl.AUX_SERVICE_HOST
                )
            }.onSuccess { logger.d { "Log upload signed until ${it.responseList.firstOrNull()?.expirationDate}" } }
            // The buffer is cleared only when the upload reports success; otherwise the lines stay
            // for a later try.
            val logs = lines.snapshot().joinToString("\n").encodeToByteArray()
            if (xpointApi.sendLogs(logs, key, deviceId, "", "", platform)) lines.clear()
        }
    }

    private companion object : KLogging() {
        /**
         * Caps the buffer at 1000 lines.
         */
        const val MAX_LINES = 1000
        const val NO_CLIENT_KEY = "def"
    }
}
