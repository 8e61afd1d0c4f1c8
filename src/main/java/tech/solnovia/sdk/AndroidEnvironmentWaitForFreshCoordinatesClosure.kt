/*
 * Suspends until location data is fresh relative to the shared time in now, which it refreshes
 * from the environment after each 200 ms pause. First it waits while either the GPS or the WiFi
 * repo is outdated for workPeriod, and gives up on this after 10 pauses (about 2 s). Then it waits
 * with no attempt limit while both are outdated. now must be non-null before invoke, and the last
 * time read stays in that shared reference.
 */
package tech.solnovia.sdk

import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.WiFiItem

/**
 * Если GPS или WiFi данные устарели, делаем до 10 попыток ожидания по 200 мс,
 * затем ждём, пока не обновится хотя бы один из источников.
 */
internal class AndroidEnvironmentWaitForFreshCoordinatesClosure(
    private val gpsRepo: InMemoryRepo<GpsItem>,
    private val now: AtomicReference<Long?>,
    private val workPeriod: Duration,
    private val wifiRepo: InMemoryRepo<WiFiItem>,
    private val environment: AndroidEnvironment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var i = 0
        while (
            (gpsRepo.isOutdated(now.get()!!, workPeriod) ||
                    wifiRepo.isOutdated(now.get()!!, workPeriod)) &&
            i < 10
        ) {
            delay(200L)
            i++
            now.set(environment.currentTimeMillis())
        }
        // Unlike the first loop, this one continues only while both sources are outdated, so a
        // single fresh source is enough to return.
        while (gpsRepo.isOutdated(now.get()!!, workPeriod) &&
            wifiRepo.isOutdated(now.get()!!, workPeriod)
        ) {
            delay(200L)
            now.set(environment.currentTimeMillis())
        }
    }
}
