package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.userAgent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import tech.solnovia.AtomicReference
import java.util.HashMap
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val engine: HttpClientEngine
) : XpointApi {
    companion object : KLogging() {
        private const val AUX_SERVICE_HOST = "https://sdk-aux.sdkvendor.example"
        private const val DEFAULT_MAX_ATTEMPTS = 3
    }

    /**
     * Each type holds its timeout in milliseconds and keeps its own cached client.
     */
    enum class EndpointType(val millisecond: Long) {
        SHORT(5000),
        PING(5000),
        LONG(15000)
    }

    private val requestFormatter = Json { encodeDefaults = true }

    private val defaultUserAgentRef = AtomicReference("")

    /**
     * Set one minute in the past so the first ping check finds it already stale.
     */
    private val pingUpdated = AtomicReference(currentTimeMillis() - 1.minutes.inWholeMilliseconds)
    private val clients = HashMap<EndpointType, HttpClient>()

    override fun setUserAgent(userAgent: String) {
        defaultUserAgentRef.value = userAgent
    }

    private suspend inline fun <reified R, reified T> trySend(
        urlHostWithPoint: String,
        request: R,
        options: Options
    ): Pair<T, io.ktor.http.Headers> {
        // Encoded with encodeDefaults on, so fields left at their defaults are still sent.
        val requestJson = requestFormatter.encodeToJsonElement(requestFormatter.serializersModule.serializer<R>(), request)
        val client = getClient(options.endpointType)
        val requestBuilder =
            io.ktor.client.request.HttpRequestBuilder().apply {
                url(urlHostWithPoint)
                contentType(io.ktor.http.ContentType.Application.Json)
                userAgent(options.userAgent)
                header("x-api-key", options.apiKeyHeader)
                setBody(requestJson)
                method = HttpMethod.Post
            }
        val response = HttpStatement(requestBuilder, client).execute()
        return response.body<T>() to response.headers
    }

    private suspend inline fun <reified R, reified T> send(
        point: String,
        request: R,
        options: Options,
        apiHost: String
    ): Pair<T, io.ktor.http.Headers> {
        // Only absolute http or https hosts are accepted, since the point is appended to the host
        // to form the URL.
        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        val start = currentTimeMillis()
        var e: Exception? = null
        for (i in 0 until options.maxAttempts) {
            val currentTimeUri = apiHost + point
            try {
                XpointApiImpl.logger.d {
                    "[$currentTimeUri][>>] ${
                        Json.encodeToJsonElement(
                            Json.serializersModule.serializer<R>(),
                            request
                        )
                    }"
                }
                return trySend<R, T>(currentTimeUri, request, options).also { (response, _) ->
                    val ms = currentTimeMillis() - start
                    XpointApiImpl.logger.d {
                        val message = Json.encodeToJsonElement(
                            Json.serializersModule.serializer<T>(),
                            response
                        ).toString()
                        "[$currentTimeUri][<<][${ms}ms] $message"
                    }
                }
            } catch (ex: ClientRequestException) {
                // Client errors are not retried
                throw ex
            } catch (ex: Exception) {
                e = ex
            }
            // A cancellation reported by the platform URL layer is turned into
            // ServerTrustException and ends the loop at once, without dropping the client or
            // retrying.
            if (e.isNSURLCancellationException()) {
                throw ServerTrustException()
            } else {
                // Drop the client so the next attempt starts with a fresh one
                XpointApiImpl.logger.w("Client removed after exception: $e")
                // Closing the removed client frees its connections; getClient builds a new one for
                // the next attempt.
                clients.remove(options.endpointType)?.close()
                // Cancellation still drops the client but skips the failure log and the delay, so
                // the next attempt starts at once.
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        XpointApiImpl.logger.w(e) {
                            val message = Json.encodeToString(
                                Json.serializersModule.serializer<R>(),
                                request
                            )
                            "[$currentTimeUri][!!][${e.message}] $message"
                        }
                    }
                    // No pause after the last attempt. With the default of 3 attempts, a run of
                    // failures waits 2 s twice, about 4 s plus the request times.
                    if (i != options.maxAttempts - 1) {
                        // A failure while waiting, including cancellation, is only logged and the
                        // loop goes on to the next attempt.
                        try {
                            delay(2.seconds)
                        } catch (e: Exception) {
                            XpointApiImpl.logger.w(e) { "[$currentTimeUri][!!][${e.message}]" }
                        }
                    }
                }
            }
        }
        // Reached only after every attempt failed, so e holds the last exception. If maxAttempts
        // is zero the loop never runs and requireNotNull throws instead.
        throw requireNotNull(e)
    }
}
