package tech.solnovia.sdk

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
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.SignLogsRequest
import tech.solnovia.dto.SignLogsResponse
import co.touchlab.kermit.KLogging
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds

class XpointApiImpl internal constructor(
    private val currentTimeMillis: () -> Long,
    private val requestFormatter: Json,
    private val clients: HashMap<EndpointType, HttpClient>,
) : XpointApi {

    companion object : KLogging()

    /**
     * Each endpoint type carries a time in milliseconds, from 5000 for SHORT and PING up to 15000
     * for LONG.
     */
    public enum class EndpointType(val millisecond: Long) {
        SHORT(5000), PING(5000), LONG(15000),
    }

    // Posts the request to "<apiHost>/sign-logs", retrying up to maxAttempts times with a
    // 2 second pause; a client error is rethrown at once, otherwise the last failure is thrown.
    override suspend fun signLogs(
        request: SignLogsRequest,
        apiHost: String,
    ): SignLogsResponse {
        val options = defaultOptions("def", EndpointType.SHORT)
        // Fails with IllegalStateException before any request when the host lacks an http or https
        // scheme.
        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        val path = "/sign-logs"
        val startMillis = currentTimeMillis()
        var lastException: Exception? = null
        for (attempt in 0 until options.maxAttempts) {
            val requestUrl = apiHost + path
            try {
                logger.d { "[$requestUrl][>>] ${Json.encodeToJsonElement(request)}" }
                val body = requestFormatter.encodeToJsonElement(request)
                val response = getClient(options.endpointType).request {
                    url(requestUrl)
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(body)
                    method = HttpMethod.Post
                }
                val result = response.body<SignLogsResponse>() to response.headers
                val elapsedMillis = currentTimeMillis() - startMillis
                logger.d { "[$requestUrl][<<][${elapsedMillis}ms] ${Json.encodeToJsonElement(result.first)}" }
                return result.first
            } catch (e: ClientRequestException) {
                // Rethrown before the generic handler so a client error is neither retried nor
                // causes the client to be dropped.
                throw e
            } catch (e: Exception) {
                // This case aborts every remaining attempt and surfaces as ServerTrustException
                // instead of the original error.
                if (isNSURLCancellationException(e)) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // Dropping the cached client makes the next attempt obtain a fresh one for this
                // endpoint type instead of reusing one that just failed.
                clients.remove(options.endpointType)?.close()
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) { "[$requestUrl][!!][${e.message}] ${Json.encodeToString(request)}" }
                    }
                    if (attempt != options.maxAttempts - 1) {
                        try {
                            // No pause after the final attempt, so the last failure is thrown
                            // without an extra two seconds of delay.
                            delay(2.seconds)
                        } catch (delayException: Exception) {
                            logger.w(delayException) { "[$requestUrl][!!][${delayException.message}]" }
                        }
                    }
                }
                // A cancellation is still stored and retried like any other failure; only the
                // pause and the warning log are skipped for it.
                lastException = e
            }
        }
        // Reached only after every attempt failed, so lastException is set whenever maxAttempts is
        // at least one; with zero attempts this throws IllegalArgumentException instead.
        throw requireNotNull(lastException)
    }
}
