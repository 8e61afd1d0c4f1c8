package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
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
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.JurisdictionAreaDictionaryResponse
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds

class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val requestFormatter: Json,
    private val clients: HashMap<EndpointType, HttpClient>
) : XpointApi {
    companion object : KLogging()

    /**
     * Per-endpoint time budget in milliseconds, e.g. LONG allows 15,000 ms.
     */
    enum class EndpointType(val millisecond: Long) {
        SHORT(5_000L),
        PING(5_000L),
        LONG(15_000L)
    }

    override suspend fun jurisdictionAreaDictionary(
        clientKey: String,
        request: JurisdictionAreaDictionaryRequest,
        apiHost: String,
    ): JurisdictionAreaDictionaryResponse {
        val opts = defaultOptions(clientKey, EndpointType.SHORT)

        // Only absolute http or https hosts are accepted because the path is joined to apiHost by
        // plain concatenation.
        check(
            apiHost.startsWith("http://") ||
                apiHost.startsWith("https://"),
        )

        val t1 = currentTimeMillis()
        val path = "/jurisdiction-area-dictionary"
        var lastThrowable: Throwable? = null

        repeat(opts.maxAttempts) {
            val url = apiHost + path
            try {
                logger.d {
                    "[$url][>>] ${Json.encodeToJsonElement(request)}"
                }

                val requestBody = requestFormatter.encodeToJsonElement(request)
                val httpClient = getClient(opts.endpointType)
                val response = httpClient.prepareRequest {
                    url(url)
                    contentType(ContentType.Application.Json)
                    userAgent(opts.userAgent)
                    header("x-api-key", opts.apiKeyHeader)
                    setBody(requestBody)
                    method = HttpMethod.Post
                }.execute()
                val res = response.body<JurisdictionAreaDictionaryResponse>() to response.headers
                // Measured from before the first attempt, so the logged time includes earlier
                // failed tries and their pauses.
                val duration = currentTimeMillis() - t1

                logger.d {
                    "[$url][<<][${duration}ms] ${Json.encodeToJsonElement(res.first)}"
                }

                return res.first
            } catch (e: ClientRequestException) {
                // HTTP 4xx responses are rethrown at once; repeating the same request would not
                // change the answer.
                throw e
            } catch (e: Exception) {
                // A cancelled native request is reported as a server trust failure
                if (isNSURLCancellationException(e)) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // Dropping and closing the cached client makes the next attempt use a fresh one
                // from getClient instead of a connection that just failed.
                clients.remove(opts.endpointType)?.close()
                // Cancellation skips the log and the pause but is still stored and the loop
                // continues.
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) {
                            "[$url][!!][${e.message}] ${Json.encodeToString(request)}"
                        }
                    }
                    // No pause after the final attempt, so failure is reported without an extra
                    // two seconds of waiting.
                    if (it != opts.maxAttempts - 1) {
                        // A failing delay is only logged so the retry loop keeps going.
                        try {
                            delay(2.seconds)
                        } catch (delayException: Exception) {
                            logger.w(delayException) {
                                "[$url][!!][${delayException.message}]"
                            }
                        }
                    }
                }
                lastThrowable = e
            }
        }

        // Only reached when every attempt failed, so lastThrowable holds the last failure; with
        // maxAttempts of zero the loop never runs and requireNotNull throws instead.
        throw requireNotNull(lastThrowable)
    }

}
