/*
 * Runs each session's actions in a background loop: execute them with the injected clock, sleep,
 * and repeat while the session stays active. Every launch starts its own coroutine under a
 * supervisor job, so one session's failure does not cancel the others. The sleep length comes from
 * the value execute returns, capped by the work period and five seconds.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class ActionExecutorImpl(
    private val currentTimeMillis: () -> Long
) : ActionExecutor {
    private val backgroundSupervisorJob: CompletableJob = SupervisorJob()
    /**
     * One shared thread runs every session's loop, so an action that blocks stalls all sessions.
     */
    private val backgroundScope = CoroutineScope(
        newSingleThreadContext("XpointActions") + backgroundSupervisorJob
    )

    override fun launch(session: Session) {
        logger.d { "Started job for session #" + session.id }
        backgroundScope.launch {
            try {
                if (session.isActive()) {
                    logger.d { "Running actions of session #" + session.id }
                    // A null result means no wait was given, so only the caps limit the sleep.
                    var delay = session.actions.execute(currentTimeMillis())
                    while (true) {
                        // Wait for the next due action, capped by the work period and MAX_DELAY_MILLIS.
                        val currentDelay = minOf(
                            delay ?: Long.MAX_VALUE,
                            minOf(session.workPeriod().inWholeMilliseconds, MAX_DELAY_MILLIS)
                        )
                        // Example: execute returns 12000 and the work period is 3 s, so the wait
                        // is 3000 ms. A null result with an 8 s period gives 5000 ms. A zero or
                        // negative value skips the sleep.
                        if (session.isActive() && currentDelay > 0) {
                            logger.d { "Waiting in job #" + session.id + " for " + currentDelay / 1_000 + " secs" }
                            delay(currentDelay)
                        }
                        // Checked again because the session may have ended during the sleep.
                        if (session.isActive()) {
                            logger.d { "Running actions of session #" + session.id }
                            delay = session.actions.execute(currentTimeMillis())
                        } else break
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable also traps cancellation, so the finish log below still runs.
                logger.d { "Runner failed for session #" + session.id }
            }
            logger.d { "Finished job for session #" + session.id }
        }
    }

    companion object : KLogging() {
        /**
         * Equals 5000 ms.
         */
        internal val MAX_DELAY_MILLIS: Long = 5.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
    }
}
