package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.userAgent
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.JurisdictionAreaResponse

class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val requestFormatter: Json
) : XpointApi {

    companion object : KLogging()

    /**
     * Per-endpoint timeout in milliseconds; SHORT and PING share 5 seconds.
     */
    enum class EndpointType(val millisecond: Long) {
        SHORT(5_000),
        PING(5_000),
        LONG(15_000)
    }

    private val clients: HashMap<EndpointType, HttpClient> = HashMap()

    // Posts the request to the jurisdiction area endpoint with retries, logs each attempt,
    // and returns the decoded response.
    override suspend fun jurisdictionArea(
        clientKey: String,
        request: JurisdictionAreaRequest,
        apiHost: String
    ): JurisdictionAreaResponse {
        val options = defaultOptions(clientKey, EndpointType.SHORT)

        // Rejects a host without an http or https scheme before any request is made.
        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        val startTs = currentTimeMillis()
        var attempt = 0
        var lastException: Throwable? = null

        // With maxAttempts of 3, this makes at most 3 posts with 2 seconds between failures, so
        // about 4 seconds of waiting plus request time.
        while(attempt < options.maxAttempts) {
            val url = "${apiHost}/jurisdiction-area"

            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }

                val body = requestFormatter.encodeToJsonElement(request)

                val client = getClient(options.endpointType)
                val response = client.post(url) {
                    contentType(io.ktor.http.ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(body)
                }

                val responseObject = response.body<JurisdictionAreaResponse>()

                // Elapsed time counts from before the first attempt, so it includes earlier
                // failures and pauses.
                val delta = currentTimeMillis() - startTs

                logger.d{ "[$url][<<][${delta}ms] ${Json.encodeToJsonElement(responseObject)}"}

                return responseObject
            } catch (ex: ClientRequestException) {
                // A 4xx from the server is not retried and reaches the caller unchanged.
                throw ex // Handled, no retries
            } catch (ex: Exception) {
                if (ex.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }

                // logging exception
                logger.w("Client removed after exception: ${ex}")
                // Dropping the cached client forces getClient to build a fresh one on the next
                // attempt, so a broken client is never reused.
                clients.remove(options.endpointType)?.close()

                // Cancellation skips both the warning log and the pause but is still recorded and
                // the loop goes on to the next attempt.
                if (ex !is CancellationException) {
                    if (ex !is NullPointerException) {
                        logger.w(ex) { "[$url][!!][${ex.message}] ${Json.encodeToString(request)}" }
                    }

                    // Wait before the next attempt, unless this was the last one
                    if (attempt != options.maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayEx: Exception) {
                            logger.w(delayEx) { "[$url][!!][${delayEx.message}]" }
                        }
                    }
                }

                lastException = ex
            }

            attempt++
        }

        // Reached only when maxAttempts is positive and every attempt failed; with zero attempts
        // lastException stays null and requireNotNull throws instead.
        throw requireNotNull(lastException)
    }
}
