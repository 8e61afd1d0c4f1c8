/*
 * Suspends the calling coroutine for the given duration through kotlinx delay, without blocking a
 * thread.
 */
package tech.solnovia.sdk

import kotlin.time.Duration

import kotlinx.coroutines.delay

internal object CheckerDelayClosure : suspend (Duration) -> Unit {
    override suspend fun invoke(duration: Duration) {
        delay(duration)
    }
}
