package tech.solnovia.sdk

import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import tech.solnovia.dto.GpsItem

/**
 * Дождаться появления непустых данных по gps, при необходимости - запросить обновление данных
 *
 */
internal class AndroidEnvironmentWaitForGpsClosure(
    private val gpsSet: AtomicReference<Set<GpsItem>?>,
    private val environment: AndroidEnvironment
) : suspend (CoroutineScope) -> Set<GpsItem> {

    /**
     * Blocks until the shared GPS set is non-empty. There is no attempt limit, so it waits as long
     * as the environment keeps returning an empty set. The set must be non-null on entry, or the
     * !! throws.
     */
    override suspend fun invoke(scope: CoroutineScope): Set<GpsItem> {
        // если координаты пришли пустые, запрашиваем обновление от сервисов
        while (gpsSet.get()!!.isEmpty()) {
            // delay is cancellable, so cancelling the caller is the only way out while no fixes
            // arrive.
            delay(200L)
            environment.actualizeGpsFromLastIntentRef()
            // If prevGps holds null, the next loop check throws on the !!.
            gpsSet.set(environment.prevGps.get())
        }

        AndroidEnvironment.logger.i { `Deobfuscator$sdk$Release`.getString(-889341873004L) }
        // The set is non-empty here, because the loop exits only on a non-empty set.
        return gpsSet.get()!!
    }
}
