package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.userAgent
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.serializer
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.AppItem
import tech.solnovia.dto.BatchedItems
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds

class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
) : XpointApi {
    private val requestFormatter = Json {
        ignoreUnknownKeys = true
        // Properties left at their defaults and null properties are omitted from the request body.
        encodeDefaults = false
        explicitNulls = false
    }

    private val clients = HashMap<EndpointType, HttpClient>()

    companion object : KLogging()

    /**
     * Each value carries a duration in milliseconds and keys its own cached client.
     */
    enum class EndpointType(val millisecond: Long) { SHORT(5_000), PING(5_000), LONG(15_000) }

    // Posts the batched app items with a retry loop and returns the decoded API response
    // or rethrows the last failure.
    override suspend fun app(
        session: Session,
        items: BatchedItems<AppItem>,
    ): ApiResponse {
        val options = session.toOptions(type = EndpointType.LONG)
        val host = session.apiHost
        // Only absolute http or https hosts are accepted, because "/app" is appended to build the
        // request URL.
        check(host.startsWith("http://") || host.startsWith("https://"))

        // The elapsed time logged on success spans all attempts, including retry waits.
        val startTimeMillis = currentTimeMillis()

        var lastException: Exception? = null
        repeat(options.maxAttempts) { attempt ->
            val url = "$host/app"
            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(items)}" }
                val jsonData =
                    requestFormatter.encodeToJsonElement(
                        requestFormatter.serializersModule.serializer(),
                        items
                    )
                return getClient(options.endpointType).post {
                    url(url)
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(jsonData)
                }.body<ApiResponse>().also { resultItems ->
                    val timeElapsed = currentTimeMillis() - startTimeMillis
                    logger.d { "[$url][<<][${timeElapsed}ms] ${Json.encodeToJsonElement(resultItems)}" }
                }
            } catch (exception: ClientRequestException) {
                // HTTP error statuses are rethrown at once, so they are never retried and never
                // drop the cached client.
                throw exception
            } catch (exception: Exception) {
                lastException = exception
                // This failure becomes ServerTrustException and ends the loop without a retry.
                if (isNSURLCancellationException(exception))
                    throw ServerTrustException()

                logger.w("Client removed after exception: $exception")
                // Drops the cached client for this endpoint type so the next attempt builds a
                // fresh one.
                clients.remove(options.endpointType)?.close()

                // Cancellations and null pointer failures are not logged with the request body.
                when (exception) {
                    is CancellationException,
                    is NullPointerException -> {
                    }

                    else -> logger.w(exception) { "[$url][!!][${exception.message}] ${Json.encodeToString(items)}" }
                }
                // Cancelled attempts are retried without waiting
                if (exception !is CancellationException && attempt != options.maxAttempts - 1) {
                    try {
                        // A failure of the wait itself is logged and the loop goes straight on to
                        // the next attempt.
                        delay(2.seconds)
                    } catch (delayException: Exception) {
                        logger.w(delayException) { "[$url][!!][${delayException.message}]" }
                    }
                }
            }
        }

        // Only reached after every attempt threw, so lastException is set unless maxAttempts is
        // zero or less.
        throw requireNotNull(lastException)
    }
}
