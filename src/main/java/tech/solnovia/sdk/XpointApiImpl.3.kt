package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.json.JsonPlugin
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import tech.solnovia.AtomicReference
import tech.solnovia.repeatUnless

/**
 * One HttpClient is cached per EndpointType in clients; the map is not synchronized, so concurrent
 * first calls can each build a client.
 */
class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val engine: HttpClientEngine,
    private val pingUpdated: AtomicReference<Long>,
    private val clients: HashMap<EndpointType, HttpClient> = hashMapOf(),
) : XpointApi {

    companion object : KLogging()

    enum class EndpointType(val millisecond: Long) {
        SHORT(5000), PING(5000), LONG(15000);
    }

    private fun getClient(endpointType: EndpointType): HttpClient {
        val client = clients[endpointType]

        // The ping client is rebuilt once it is older than a minute
        val shouldRecreate = endpointType == EndpointType.PING &&
                (pingUpdated.value + 1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds) < currentTimeMillis()

        // A missing client is built on first use; the PING client is rebuilt when pingUpdated is
        // over 60,000 ms old, e.g. updated at 1,000 and now 61,001.
        return if (client == null || shouldRecreate) {
            // The replaced client is closed before the new one is stored.
            client?.close()

            val newClient = HttpClient(engine) {
                configureClient(this, endpointType.millisecond)
            }
            clients[endpointType] = newClient

            if (endpointType == EndpointType.PING) {
                pingUpdated.value = currentTimeMillis()
            }

            newClient
        } else
            client
    }

    private fun configureClient(httpClientConfig: HttpClientConfig<*>, timeout: Long) {
        httpClientConfig.HttpResponseValidator { }

        httpClientConfig.install(JsonPlugin) { }
        httpClientConfig.install(HttpTimeout) {
            requestTimeoutMillis = timeout
        }

        // Non-2xx responses are not thrown, so resolveRoutedEnvironment returns an error body as
        // text.
        httpClientConfig.expectSuccess = false
    }

    override suspend fun resolveRoutedEnvironment(clientKey: String, routingServiceUrl: String): String {
        // Up to 5 attempts; an exception becomes a failed Result rather than escaping.
        val result = repeatUnless(
            {
                runCatching {
                    logger.warn("[${routingServiceUrl}][#] routing called for $clientKey")

                    getClient(EndpointType.SHORT)
                        .get("$routingServiceUrl/api/v1/clients/${clientKey}")
                        .bodyAsText()
                }
            },
            5,
            { it.isSuccess }
        )

        // Rethrows the failure when no attempt succeeded.
        return result.getOrThrow()
    }
}
