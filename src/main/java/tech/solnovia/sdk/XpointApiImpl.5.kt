package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.userAgent
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.Items
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds

class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val requestFormatter: Json,
    private val clients: HashMap<EndpointType, HttpClient>
) : XpointApi {

    /**
     * Per-type timeout in milliseconds; LONG allows 15000 ms against 5000 ms for the others.
     */
    enum class EndpointType(val millisecond: Long) {
        SHORT(5 * 1000L),
        PING(5 * 1000L),
        LONG(15 * 1000L)
    }

    companion object : KLogging()

    override suspend fun deviceinfo(session: Session, item: Items<DeviceItem>): ApiResponse {
        val options = toOptions(session, type = EndpointType.LONG)
        /**
         * Fails with IllegalStateException before any request if the host lacks an http or https
         * scheme.
         */
        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))
        /**
         * Measured once, so the logged time covers all attempts and pauses, not just the
         * successful call.
         */
        val startTime = currentTimeMillis()
        var exception: Exception? = null
        for (index in 0..<options.maxAttempts) {
            val url = "${session.apiHost}/deviceinfo"
            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(item)}" }
                val requestBody = requestFormatter.encodeToJsonElement(item)
                val client = getClient(options.endpointType)
                val builder = HttpRequestBuilder()
                builder.url(url)
                builder.contentType(ContentType.Application.Json)
                builder.userAgent(options.userAgent)
                builder.header("x-api-key", options.apiKeyHeader)
                builder.setBody(requestBody)
                builder.method = HttpMethod.Post
                val response = HttpStatement(builder, client).execute()
                val responseBody = response.body<ApiResponse>()
                val requestTime = currentTimeMillis() - startTime
                logger.d { "[$url][<<][${requestTime}ms] ${Json.encodeToJsonElement(responseBody)}" }
                return responseBody
            } catch (ex: ClientRequestException) {
                // A 4xx response is rethrown at once, skipping the retry loop and leaving the
                // cached client in place.
                throw ex
            } catch (ex: Exception) {
                if (isNSURLCancellationException(ex)) {
                    throw ServerTrustException()
                }
                // A failed client is dropped so the next attempt gets a fresh one
                logger.w("Client removed after exception: $ex")
                // Removal happens before the retry check, so even a cancellation discards the
                // shared client for this endpoint type.
                clients.remove(options.endpointType)?.close()
                if (ex !is CancellationException && ex !is NullPointerException) {
                    logger.w(ex) {
                        "[$url][!!][${ex.message}] ${
                            Json.encodeToString(
                                item
                            )
                        }"
                    }
                }
                exception = ex
                // No pause after the last attempt, and none on cancellation, where waiting would
                // only delay the rethrow.
                if (ex !is CancellationException && index != options.maxAttempts - 1) {
                    try {
                        // A failing delay is logged and swallowed, so the loop still moves on to
                        // its next attempt.
                        delay(2.seconds)
                    } catch (delayEx: Exception) {
                        logger.w(delayEx) { "[$url][!!][${delayEx.message}]" }
                    }
                }
            }
        }
        /**
         * Reached only when every attempt failed; the last caught exception is rethrown, so
         * maxAttempts of zero would make requireNotNull throw instead.
         */
        throw requireNotNull(exception)
    }
}
