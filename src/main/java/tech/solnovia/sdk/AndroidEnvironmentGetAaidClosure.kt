/*
 * Adapts the environment's AAID provider into a suspend function; the scope argument is unused and
 * a null result is passed through.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

/**
 * Получить информацию через AdvertisingId
 */
internal class AndroidEnvironmentGetAaidClosure(
    private val environment: AndroidEnvironment
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? = environment.aaidProvider.getAaid()
}
