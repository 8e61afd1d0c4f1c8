package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.userAgent
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.WiFiItem

class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val requestFormatter: Json,
    private val clients: HashMap<EndpointType, HttpClient>,
) : XpointApi {
    /**
     * Per-type millisecond values, e.g. LONG is 15_000 ms, three times SHORT and PING at 5_000 ms.
     */
    enum class EndpointType(val millisecond: Long) {
        SHORT(5_000),
        PING(5_000),
        LONG(15_000);
    }

    data class Options(
        val maxAttempts: Int,
        val userAgent: String,
        val apiKeyHeader: String,
        val endpointType: EndpointType
    )

    override suspend fun wifi(session: Session, items: BatchedItems<WiFiItem>): ApiResponse =
        request(session, "/wifi", items, type = EndpointType.LONG)

    internal suspend inline fun <reified RequestT : Any, reified ResponseT : Any> request(
        session: Session,
        path: String,
        requestBody: RequestT,
        type: EndpointType,
    ): ResponseT {
        val options = session.toOptions(type = type)
        /**
         * apiHost must carry an http or https scheme, or this throws IllegalStateException before
         * any request is sent.
         */
        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))

        /**
         * Taken once before the loop, so the logged duration also counts earlier failed attempts
         * and their delays.
         */
        val start = currentTimeMillis()

        var exception: Exception? = null
        repeat(options.maxAttempts) { attempt ->
            val url = "${session.apiHost}$path"
            try {
                logger.debug { "[$url][>>] ${Json.encodeToJsonElement(requestBody)}" }
                // The sent body uses requestFormatter, while the debug log uses the default Json,
                // so the logged text may differ from what goes over the wire.
                val serializedRequest = requestFormatter.encodeToJsonElement(requestBody)
                val result =
                    getClient(options.endpointType).request(url) {

                        contentType(ContentType.Application.Json)
                        userAgent(options.userAgent)

                        header(
                            "x-api-key",
                            options.apiKeyHeader
                        )
                        setBody(
                            serializedRequest,
                        )
                        method = HttpMethod.Post
                    }.let { it.body<ResponseT>() to it.headers }
                val duration = currentTimeMillis() - start

                logger.debug {
                    "[$url][<<][${duration}ms] ${
                        Json.encodeToJsonElement(
                            result.first
                        )
                    }"
                }

                return result.first
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                // An NSURL cancellation is reported as ServerTrustException and ends the loop
                // without a retry.
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // The failed client is closed and its entry dropped, so this endpoint type no
                // longer maps to it.
                clients.remove(options.endpointType)?.close()
                // Cancellations and NullPointerExceptions skip the warning but are still kept as
                // the exception to throw.
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.warn(e) {
                            "[$url][!!][${e.message}] ${
                                Json.encodeToString(
                                    requestBody
                                )
                            }"
                        }
                    }
                }
                exception = e
                // No pause after a cancellation or after the last attempt.
                if (e is CancellationException || attempt == options.maxAttempts - 1) return@repeat
                // If the two-second wait itself fails, the failure is only logged and the loop
                // goes on.
                try {
                    delay(2.seconds)
                } catch (e: Exception) {
                    logger.warn(e) { "[$url][!!][${e.message}]" }
                }
            }
        }
        throw requireNotNull(exception)
    }

    internal fun Session.toOptions(
        maxAttempts: Int = 0,
        type: EndpointType,
    ) = Options(maxAttempts,
        userAgent,
        apiKeyHeader,
        type)

    companion object : KLogging()
}
