package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.userAgent
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.ClientSideDenyRequest

// Excerpt of XpointApiImpl. This part holds submitMissingResult, which posts a missing-result
// request to the API host, retries on failure with a delay, and returns the decoded response.
// Members used here and declared in other parts:
//   private fun getClient(endpointType: EndpointType): HttpClient
//   fun defaultOptions(clientKey: String, type: EndpointType, ...): Options
//   class Options
class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val requestFormatter: Json,
    private val clients: HashMap<EndpointType, HttpClient> = hashMapOf<EndpointType, HttpClient>(),
) : XpointApi {
    enum class EndpointType(val millisecond: Long) {
        SHORT(5 * 1000L),
        PING(5 * 1000L),
        LONG(15 * 1000L)
    }

    companion object : KLogging()

    override suspend fun submitMissingResult(
        clientKey: String,
        request: ClientSideDenyRequest,
        apiHost: String
    ): ApiResponse {
        val options = defaultOptions(clientKey, EndpointType.SHORT)
        /**
         * The host must include its scheme, because the URL is built by plain string joining.
         */
        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        val start = currentTimeMillis()
        val url = "$apiHost/missing-requests"
        var exception: Throwable? = null
        for (attempt in 0 until options.maxAttempts) {
            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }
                val statement = getClient(options.endpointType).preparePost(url) {
                    this.contentType(ContentType.Application.Json)
                    this.userAgent(options.userAgent)
                    this.header("x-api-key", options.apiKeyHeader)
                    this.setBody(requestFormatter.encodeToJsonElement(request))
                }
                val response = statement.execute().body<ApiResponse>()
                val delta = (currentTimeMillis() - start)
                logger.d { "[$url][<<][${delta}ms] ${Json.encodeToJsonElement(response)}" }
                return response
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                exception = e
                // This check runs before the client is dropped, so this failure ends the call with
                // ServerTrustException and no retry.
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // Dropping and closing the cached client means the next attempt gets a fresh one
                // from getClient.
                clients.remove(options.endpointType)?.close()
                // A CancellationException skips the warning and the delay and goes straight to the
                // next attempt.
                if (e is CancellationException) {
                    continue
                }

                if (e !is NullPointerException) {
                    logger.w(e) { "[$url][!!][${e.message}] ${Json.encodeToString(request)}" }
                }
                // No delay after the last attempt, since the loop ends and the saved exception is
                // thrown. With three attempts the waits total 4 seconds.
                if (attempt != options.maxAttempts - 1) {
                    try {
                        delay(2.seconds)
                    } catch (e: Exception) {
                        logger.w(e) { "[$url][!!][${e.message}]" }
                    }
                }
            }
        }
        /**
         * Reached only after every attempt failed, so exception holds the last failure; if
         * maxAttempts is zero the loop never runs and requireNotNull throws instead.
         */
        throw requireNotNull(exception)
    }
}
