/*
 * Caches the result of block per key by calling getOrPutExpiring with
 * CommonSdk.JURISDICTION_CACHE_TIME as the ttl and currentTimestamp as the clock. The cache stores
 * each value paired with a Long.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

import tech.solnovia.CasMap
import tech.solnovia.currentTimestamp
import tech.solnovia.getOrPutExpiring

internal class CommonSdkWithCacheClosure<K, R>(
    private val cache: CasMap<K, Pair<R, Long>>,
    private val key: K,
    private val sdk: CommonSdk,
    private val block: () -> R
) : suspend (CoroutineScope) -> R {
    override suspend fun invoke(scope: CoroutineScope): R {
        return cache.getOrPutExpiring(
            key = key,
            ttl = CommonSdk.JURISDICTION_CACHE_TIME,
            { currentTimestamp }
        ) {
            // Runs block through sdk.wrapExceptionIfNeeded, so an exception is wrapped before it
            // leaves the cache call.
            sdk.wrapExceptionIfNeeded { block() }
        }
    }
}
