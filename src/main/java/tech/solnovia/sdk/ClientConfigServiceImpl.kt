/*
 * Resolves and caches a ClientConfig for each client key and routing URL for ten minutes. Both
 * public methods share the cache and load, which fetches the routed environment, parses it with a
 * one-ping reachability check and turns any failure into the NO_CONFIG sentinel. isClientKeyValid
 * brackets the lookup with the state's connecting calls and returns a Boolean instead of throwing.
 */
package tech.solnovia.sdk

import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withContext
import tech.solnovia.CasMap
import tech.solnovia.getOrPutExpiring

internal class ClientConfigServiceImpl(
    private val state: State,
    private val xpointApi: XpointApi,
    private val apiInteractionContext: CoroutineContext,
    private val pinger: Pinger,
    private val currentTimeMillis: () -> Long
) : ClientConfigService() {
    /**
     * Keys pair the client key with the routing URL. Each value holds the config alongside a Long
     * that getOrPutExpiring manages.
     */
    val cache = CasMap.forCache<Pair<String, String>, Pair<ClientConfig, Long>>()

    override suspend fun getClientConfig(clientKey: String, routingServiceUrl: String): ClientConfig {
        val config = cache.getOrPutExpiring(clientKey to routingServiceUrl, 10.toDuration(DurationUnit.MINUTES), currentTimeMillis) {
            load(clientKey, routingServiceUrl)
        }

        // Identity check against the sentinel that load returns on any failure.
        if (config === ClientConfig.NO_CONFIG) {
            throw XpointSdkException("Can't load config for key $clientKey")
        }

        return config
    }

    override suspend fun isClientKeyValid(clientKey: String, routingServiceUrl: String, ignoreCache:Boolean): Boolean =
        withContext(apiInteractionContext) {
            try {
                state.tryConnecting()

                // ignoreCache is passed through to getOrPutExpiring here, and getClientConfig
                // never passes it.
                val config = cache.getOrPutExpiring(clientKey to routingServiceUrl, 10.toDuration(DurationUnit.MINUTES), currentTimeMillis, ignoreCache) {
                    load(clientKey, routingServiceUrl)
                }

                if (config === ClientConfig.NO_CONFIG) {
                    throw XpointSdkException("Can't load config for key $clientKey")
                }
                state.finishConnecting()
                true
            } catch (cause: Throwable) {
                state.failConnecting()
                false
            }
        }

    // Any failure while resolving or parsing falls back to NO_CONFIG
    private suspend fun load(clientKey: String, routingServiceUrl: String): ClientConfig =
        runCatching {
            // The remote call runs on apiInteractionContext even when load is called from
            // getClientConfig.
            val config = withContext(apiInteractionContext) {
                xpointApi.resolveRoutedEnvironment(clientKey, routingServiceUrl)
            }

            // Reachability probe: a single ping that counts as success if it doesn't throw
            ClientConfig.parse(clientKey, config, { key, apiHost ->
                runCatching { pinger.performPing(null, key, 1, apiHost) }.isSuccess
            }, currentTimeMillis)
        }.getOrDefault(ClientConfig.NO_CONFIG)
}
