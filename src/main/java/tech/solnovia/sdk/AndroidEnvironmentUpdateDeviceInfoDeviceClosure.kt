/*
 * Runs the environment's device-item provider inside metricCollector.measureTime under
 * DEVICEINFO_COLLECTION_TIME and returns that block's result as the device item; the scope
 * argument is unused.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.MetricType

/**
 * Собрать информацию об устройстве
 */
internal class AndroidEnvironmentUpdateDeviceInfoDeviceClosure(
    private val metricCollector: MetricCollector,
    private val environment: AndroidEnvironment
) : suspend (CoroutineScope) -> DeviceItem {

    override suspend fun invoke(scope: CoroutineScope): DeviceItem =
        metricCollector.measureTime(MetricType.DEVICEINFO_COLLECTION_TIME) {
            environment.deviceItemProvider.getDeviceItem()
        }
}
