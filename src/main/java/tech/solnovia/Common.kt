/*
 * Shared helpers that turn 16 bytes into a hyphenated UUID string, rerun a suspend block, and wrap
 * callbacks so they debounce or throttle through coroutines.
 */
@file:JvmName("CommonKt")

package tech.solnovia

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

import tech.solnovia.dto.CollectionError

fun bytesToUuid(array: ByteArray): String {
    // Each byte becomes two lowercase hex digits, 32 in all, which are split into groups of
    // 8-4-4-4-12.
    require(array.size == 16)
    val hex =
        array.joinToString(separator = "") { it.toUByte().toString(radix = 16).padStart(2, '0') }
    return hex.substring(0, 8) + "-" +
            hex.substring(8, 12) + "-" +
            hex.substring(12, 16) + "-" +
            hex.substring(16, 20) + "-" +
            hex.substring(20, 32)
}

suspend fun <T> (suspend () -> T).repeatUnless(
    upTo: Int,
    except: (T) -> Boolean,
): T {

    // Both checks are always evaluated, so except sees every value, including the last attempt.
    tailrec suspend fun repeater(
        block: suspend () -> T,
        attempt: Int,
        value: T,
    ): T {
        return if ((attempt == upTo) or except(value)) value
        else repeater(block, attempt + 1, block())
    }

    // The first run counts as attempt 1, so upTo = 3 allows at most three runs, and it stops
    // earlier once except accepts a value.
    return repeater(this, 1, this.invoke())
}

fun debounced(
    pause: Duration,
    funcToDebounce: () -> Unit,
): () -> Unit {
    @Suppress("OPT_IN_USAGE")
    val scope = CoroutineScope(newSingleThreadContext("DBC"))
    var job: Job? = null

    return {
        // Each call cancels the pending run, so funcToDebounce fires once, one pause after the
        // last call in a burst.
        job?.cancel()
        job = scope.launch {
            delay(pause)
            funcToDebounce()
        }
    }
}

@OptIn(DelicateCoroutinesApi::class)
fun <T : Any, E : CollectionError> throttle(
    wait: Duration,
    scope: CoroutineScope = GlobalScope,
    destinationFunction: (T?, CollectionError?) -> Unit,
): (T?, E?) -> Unit {
    var throttleJob: Job? = null
    return { data: T?, error: E? ->
        if (throttleJob == null || throttleJob?.isCompleted == true) {
            destinationFunction(data, error)
            // The launched delay only marks the window, and calls that arrive before it completes
            // are dropped, not queued.
            throttleJob = scope.launch {
                delay(wait)
            }
        }
    }
}
