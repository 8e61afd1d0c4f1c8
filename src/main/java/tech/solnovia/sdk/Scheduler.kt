/*
 * Runs coroutines on one dedicated thread and groups them under a supervisor job that can be
 * cancelled and replaced as a unit. Each launch reads the current holder from an atomic reference,
 * so work started after cancelAll joins the fresh scope while earlier work stays cancelled. Work
 * can be started without waiting (failures are logged), awaited with its result or exception
 * handed back to the caller, or repeated with a fixed delay by relaunching itself.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import tech.solnovia.AtomicReference
import tech.solnovia.freeze

/**
 * Instances of this class execute in a single-threaded manner.
 * Can be used safely from other threads & does not demand freezing.
 */
class Scheduler(name: String, val silent: Boolean = false) {

    /**
     * Keeps the job and the scope built on it together, so both are swapped in one atomic write.
     */
    private class Holder(val supervisorJob: CompletableJob, val coroutineScope: CoroutineScope)

    @OptIn(ExperimentalCoroutinesApi::class)
    @ObsoleteCoroutinesApi
    private val coroutineContext: ExecutorCoroutineDispatcher = newSingleThreadContext("xpoint-$name-thread")

    private val holderRef: AtomicReference<Holder>

    init {
        /**
         * Property initializers run in declaration order, so the dispatcher above already exists
         * when this runs.
         */
        holderRef = AtomicReference(newSupervisor(coroutineContext))
    }

    fun cancelAll() {
        // Cancels every coroutine under the old supervisor, periodic ones included, but the thread
        // itself stays alive for the replacement scope.
        holderRef.value.supervisorJob.cancel()
        holderRef.value = newSupervisor(coroutineContext)
    }

    /**
     * Read on each use so that the supervisor installed by cancelAll takes effect at once.
     */
    private val scope: CoroutineScope
        get() = holderRef.value.coroutineScope

    fun launch(operation: suspend CoroutineScope.() -> Unit) {
        scope.launch(block = operation, context = defaultHandler)
    }

    suspend fun <T> executeInScope(operation: suspend CoroutineScope.() -> T): T {
        val thrown = AtomicReference<Throwable?>(null)
        val retValue = AtomicReference<T?>(null)
        // Stores the failure for the caller instead of logging it; a child of a supervisor job
        // reports to its own handler.
        val job = scope.launch(context = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                thrown.value = exception.freeze()
            }
        }) {
            retValue.value = operation().freeze()
        }
        job.join()
        thrown.value?.also { thrown ->
            throw thrown
        }
        return requireNotNull(retValue.value)
    }

    fun startPeriodicOperation(operationName: String, periodInMillis: Long, operation: suspend () -> Unit) {
        // Captured once, so repetitions stay in the supervisor that was current at start and end
        // when cancelAll cancels it.
        val scope = scope
        scope.launch(context = defaultHandler) {
            doPeriodicOperationAndReschedule(operationName, operation, periodInMillis, scope)
        }
    }

    /**
     * Logs exceptions not handled by operations launched via this scheduler.
     */
    private val defaultHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.e(exception) { "Unhandled exception" }
        }
    }

    /**
     * Runs [operation] once and, whether it failed or not, relaunches itself after [periodInMillis].
     */
    internal suspend fun doPeriodicOperationAndReschedule(operationName: String, operation: suspend () -> Unit,
            periodInMillis: Long, scope: CoroutineScope) {
        try {
            operation()
        } catch (e: Exception) {
            // Cancellation is swallowed here, but the delay below throws it again in a cancelled
            // coroutine, which ends the cycle.
            if (e !is CancellationException && !silent) {
                logger.e(e) { "Periodic operation $operationName failed" }
            }
        }
        // The period runs from the end of the operation: a 300 ms operation with a 1000 ms period
        // starts about every 1300 ms.
        delay(periodInMillis)
        // Each round is a new coroutine, so the current one finishes instead of looping.
        scope.launch(context = defaultHandler) {
            doPeriodicOperationAndReschedule(operationName, operation, periodInMillis, scope)
        }
    }

    companion object : KLogging() {

        private fun newSupervisor(coroutineContext: CoroutineDispatcher): Holder {
            val job = SupervisorJob()
            // A supervisor job keeps one failing child from cancelling its siblings.
            return Holder(job, CoroutineScope(coroutineContext + job)).freeze()
        }
    }
}
