package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import co.touchlab.kermit.Severity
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.ForceCheckStatusResponse
import kotlin.time.Duration.Companion.seconds

internal class XpointApiImpl(
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() }
) : XpointApi {

    // Each endpoint type keeps its own cached client in clients, and forceResult always uses
    // SHORT.
    enum class EndpointType(val millisecond: Long) {
        SHORT(5 * 1000L),
        PING(5 * 1000L),
        LONG(15 * 1000L),
    }

    private val clients = hashMapOf<EndpointType, HttpClient>()

    // Omitting explicit nulls leaves null fields out of the request body rather than sending them
    // as null.
    private val requestFormatter = Json {
        explicitNulls = false
    }

    override suspend fun forceResult(
        session: Session,
        request: ForceCheckStatusRequest
    ): ForceCheckStatusResponse {
        val options = session.toOptions(type = EndpointType.SHORT)
        val host = session.apiHost
        val method = HttpMethod.Post
        // The host must carry an explicit http or https scheme; otherwise the call fails before
        // any request is sent.
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            error("Check failed.")
        }
        val start = currentTimeMillis()
        var lastException: Exception? = null
        // The start time is taken once before the loop, so the logged time covers every attempt
        // and pause so far.
        for (i in 0 until options.maxAttempts) {
            val path = "/force-result"
            val url = host + path
            try {
                if (logger.config.minSeverity <= Severity.Debug) {
                    logger.d("[$url][>>] ${Json.encodeToJsonElement(request)}")
                }
                val requestPayload = requestFormatter.encodeToJsonElement(
                    request
                )
                val client = getClient(options.endpointType)
                val httpResponse = HttpStatement(HttpRequestBuilder().apply {
                    url(url)
                    contentType(ContentType.Application.Json)
                    userAgent((options.userAgent))
                    header("x-api-key", options.apiKeyHeader)
                    setBody(requestPayload)
                    this.method = method
                }, client).execute()
                val responseBody = httpResponse.body<ForceCheckStatusResponse>()
                val xpointJwt = httpResponse.headers["xpoint-jwt"]
                // A JWT sent in the response header replaces the one in the body
                val checkResponse = if (xpointJwt != null) {
                    responseBody.copy(xpointJwt = xpointJwt)
                } else {
                    responseBody
                }
                val time = currentTimeMillis() - start
                if (logger.config.minSeverity <= Severity.Debug) {
                    logger.d(
                        "[$url][<<][${time}ms] ${
                            Json.encodeToJsonElement(
                                responseBody
                            )
                        }"
                    )
                }
                return checkResponse
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                if (isNSURLCancellationException(e)) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // Any failure other than a client error or server-trust cancellation drops the
                // cached client for this endpoint type and closes it, so getClient builds a fresh
                // one on the next attempt.
                clients.remove(options.endpointType)?.close()
                // A cancellation is recorded but skips the warning and the pause, so the loop
                // moves straight to the next attempt.
                if (e !is CancellationException) {
                    if (e !is NullPointerException && logger.config.minSeverity <= Severity.Warn) {
                        logger.w(
                            "[$url][!!][${e.message}] ${
                                Json.encodeToString(
                                    ForceCheckStatusRequest.serializer(),
                                    request
                                )
                            }",
                            throwable = e
                        )
                    }
                    // The 2-second pause happens only between attempts; after the last one the
                    // loop ends without waiting.
                    if (i != options.maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayError: Exception) {
                            logger.w("[$url][!!][${delayError.message}]", throwable = delayError)
                        }
                    }
                }
                lastException = e
            }
        }
        // If maxAttempts is zero the loop never runs, lastException stays null and requireNotNull
        // throws instead.
        throw requireNotNull(lastException)
    }

    companion object: KLogging()
}
