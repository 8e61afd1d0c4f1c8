// Stand-in for the logging glue that the SDK's files call and no served kermit version has,
// written over the served kermit Logger: one shared configuration for every companion's logger.
package co.touchlab.kermit

object KotlinLogging {
    val config: MutableLoggerConfig = mutableLoggerConfigInit(listOf(platformLogWriter()))

    fun updateSeverity(severity: Severity) {
        config.minSeverity = severity
    }

    private var callbackWriter: LogWriter? = null

    /** Replaces the previous callback writer only; other writers (the SDK's log keeper) stay. */
    fun initLoggers(severity: Severity, logWriter: LogWriter) {
        config.logWriterList = config.logWriterList.filter { it !== callbackWriter } + logWriter
        callbackWriter = logWriter
        updateSeverity(severity)
    }
}

open class KLogging {
    val logger: Logger = Logger(KotlinLogging.config, javaClass.name.substringAfterLast('.').substringBefore('$'))
}
