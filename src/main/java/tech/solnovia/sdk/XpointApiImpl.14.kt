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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.MetricRequest
import kotlin.time.Duration.Companion.seconds

class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val requestFormatter: Json,

    private val clients: HashMap<EndpointType, HttpClient> = HashMap(),
) : XpointApi {
    companion object: KLogging()

    object Path {
        const val METRICS = "/sdk-metrics"
    }

    /**
     * Each value carries a time in milliseconds: 5 s for SHORT and PING, 15 s for LONG.
     */
    enum class EndpointType(val millisecond: Long) {
        SHORT(5_000L),
        PING(5_000L),
        LONG(15_000L),
    }

    /**
     * Posts [request] to the metrics endpoint, retrying up to `maxAttempts` times with a
     * two-second pause after each failed attempt except the last.
     */
    override suspend fun metrics(
        session: Session,
        request: MetricRequest,
    ): ApiResponse {
        val options = toOptions(session, type = EndpointType.SHORT)
        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))

        // Elapsed time in the success log is measured from here, so it covers all attempts and
        // pauses.
        val timeStarted = currentTimeMillis()
        var lastException: Exception? = null
        for (attemptIndex in 0..<options.maxAttempts) {
            val url = "${session.apiHost}${Path.METRICS}"
            try {
                // The debug log uses the default Json, while the request body uses
                // requestFormatter, so the two can differ.
                logger.d { "[$url][>>] " + Json.encodeToJsonElement(request) }
                val body = requestFormatter.encodeToJsonElement(request)
                val response = getClient(options.endpointType).request {
                    url(url)
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(body)
                    method = HttpMethod.Post
                }.body<ApiResponse>()
                logger.d { "[$url][<<][${currentTimeMillis() - timeStarted}ms] " + Json.encodeToJsonElement(response) }
                return response
            } catch (e: ClientRequestException) {
                // A 4xx response is rethrown at once with no retry, and the cached client is kept.
                throw e
            } catch (e: Exception) {
                // This cancellation type is turned into ServerTrustException and ends the call
                // with no retry.
                if (e.isNSURLCancellationException) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // The client for this endpoint type is dropped and closed so the next attempt or
                // call builds a fresh one through getClient.
                clients.remove(options.endpointType)?.close()
                // A cancellation skips the pause and is recorded like any other failure, so the
                // loop still tries again.
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) {
                            "[$url][!!][${e.message}] " + Json.encodeToString(request)
                        }
                    }
                    if (attemptIndex != options.maxAttempts - 1) {
                        // A failed pause is only logged; the next attempt still runs.
                        try {
                            delay(2.seconds)
                        } catch (delayException: Exception) {
                            logger.w(delayException) { "[$url][!!][${delayException.message}]" }
                        }
                    }
                }
                lastException = e
            }
        }
        // Reached only after every attempt failed, so lastException holds the last failure;
        // requireNotNull fails only if maxAttempts is zero or less and the loop never ran.
        throw requireNotNull(lastException)
    }

}
