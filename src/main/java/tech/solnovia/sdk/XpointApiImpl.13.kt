package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.userAgent
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.PingRequest
import tech.solnovia.dto.PingResponse
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds

internal class XpointApiImpl(
    private val currentTimeMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val requestFormatter: Json = Json {
        encodeDefaults = true
        // Null properties are left out of the request body, while properties still at their
        // defaults are written.
        explicitNulls = false
    },

    private val clients: HashMap<EndpointType, HttpClient> = hashMapOf(
        EndpointType.SHORT to getPlatformHttpClient(),
        EndpointType.PING to getPlatformHttpClient(),
        EndpointType.LONG to getPlatformHttpClient()
    ),
) : XpointApi {

    companion object : KLogging()

    /**
     * Endpoint category, each carrying a duration in milliseconds.
     */
    enum class EndpointType(val millisecond: Long) {
        SHORT(5000),
        PING(5000),
        LONG(15000)
    }

    override suspend fun pingapi(
        request: PingRequest,
        clientKey: String,
        maxAttempts: Int?,
        apiHost: String
    ): PingResponse {
        val options = defaultOptions(clientKey, EndpointType.PING, maxAttempts ?: 3)
        // Fails with IllegalStateException unless apiHost carries an explicit http or https
        // scheme, since the path is appended by plain concatenation.
        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        val startTime = currentTimeMillis()
        val path = "/pingapi"
        var lastException: Exception? = null
        // Each failed attempt drops the cached client; a ClientRequestException is rethrown at once,
        // other failures are retried after a two-second pause.
        for (attempt in 0 until options.maxAttempts) {
            val endpointUrl = apiHost + path
            try {
                logger.d { "[$endpointUrl][>>] ${Json.encodeToJsonElement(request)}" }
                val body = requestFormatter.encodeToJsonElement(request)
                val response = getClient(options.endpointType).request {
                    url(endpointUrl)
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(body)
                    method = HttpMethod.Post
                }
                val pair = response.body<PingResponse>() to response.headers
                val duration = currentTimeMillis() - startTime
                logger.d { "[$endpointUrl][<<][${duration}ms] ${Json.encodeToJsonElement(pair.first)}" }
                return pair.first
            } catch (e: ClientRequestException) {
                // Rethrown before the generic handler below so the request is not retried and the
                // client stays cached.
                throw e
            } catch (e: Exception) {
                // This check runs before the client is dropped or retried, so such a failure ends
                // the call immediately as ServerTrustException.
                if (e.isNSURLCancellationException()) throw ServerTrustException()
                logger.w("Client removed after exception: $e")
                // Dropping the cached client means the next getClient call for this endpoint type
                // starts fresh rather than reusing one that just failed.
                clients.remove(options.endpointType)?.close()
                // A CancellationException is recorded but neither logged nor delayed, so the loop
                // moves straight to the next attempt.
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) { "[$endpointUrl][!!][${e.message}] ${Json.encodeToString(request)}" }
                    }
                    // No pause after the final attempt; with the default of 3 attempts a fully
                    // failing call waits at most 4 seconds in total.
                    if (attempt != options.maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayException: Exception) {
                            logger.w(delayException) { "[$endpointUrl][!!][${delayException.message}]" }
                        }
                    }
                }
                lastException = e
            }
        }
        // Reached only after every attempt failed, so lastException holds the last failure; with
        // maxAttempts of zero or less the loop never runs and requireNotNull throws instead.
        throw requireNotNull(lastException)
    }
}
