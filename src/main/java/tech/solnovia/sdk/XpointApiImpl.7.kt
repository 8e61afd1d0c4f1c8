package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import co.touchlab.kermit.Severity
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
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
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.Items

internal class XpointApiImpl : XpointApi {

    companion object: KLogging()

    private val currentTimeMillis: () -> Long = {
        System.currentTimeMillis()
    }

    private val requestFormatter = Json {
        // Properties left at their default values are still written into the request JSON.
        encodeDefaults = true
        classDiscriminator = "type"
    }

    private val clients: HashMap<EndpointType, HttpClient> = HashMap<_, _>()

    enum class EndpointType(val millisecond: Long) {
        SHORT(5_000L),
        PING(5_000L),
        LONG(15_000L)
    }

    override suspend fun gps(session: Session, item: Items<GpsItem>): ApiResponse {
        // LONG selects the client cached for long requests, whose timeout value is 15_000 ms.
        val options = session.toOptions(endpointType = EndpointType.LONG)

        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))

        // Start time for the duration in the response log, so the value covers every attempt, e.g.
        // 2 failed tries plus 2 s pauses.
        val time = currentTimeMillis.invoke()

        var lastException: Exception? = null
        val maxAttempts = options.maxAttempts
        repeat(maxAttempts) { i ->
            val url = "${session.apiHost}/gps"
            try {
                logRqIfDebug(url, item)
                val serialized = requestFormatter.encodeToJsonElement(item)

                val response = getClient(options.endpointType).post {
                    this.url(url)
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    body = serialized
                }
                val body = response.body<ApiResponse>()
                logRsIfDebug(url, body, currentTimeMillis.invoke() - time)
                return body
            } catch (ex: ClientRequestException) {
                // A 4xx response is rethrown at once: it is not retried, and the cached client is
                // kept.
                throw ex
            } catch (ex: Exception) {
                if (ex.isNSURLCancellationException()) {
                    // This stops the whole call: no further attempts are made.
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $ex")
                // The client for this endpoint type is dropped and closed, so the next attempt
                // builds a new one through getClient.
                clients.remove(options.endpointType)?.close()
                lastException = ex
                // A cancellation goes on to the next attempt without the pause
                if (ex !is CancellationException) {
                    // NullPointerException is still retried, but it is not logged with the request
                    // body.
                    if (ex !is NullPointerException) {
                        logErrorIfWarn(url, item, ex)
                    }
                    // There is no pause after the last attempt, so the final failure reaches the
                    // caller without a 2 second wait.
                    if (i != maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayEx: Exception) {
                            with(logger) {
                                if (config.minSeverity <= Severity.Warn)
                                    log(Severity.Warn, tag, delayEx, "[$url][!!][${delayEx.message}]")
                            }
                        }
                    }
                }
            }
        }
        // Every attempt that fails without returning either rethrows or records its exception, so
        // when all attempts are used up lastException is set. With maxAttempts of zero the loop
        // never runs and requireNotNull throws IllegalArgumentException.
        throw requireNotNull(lastException)
    }

    private inline fun <reified T> KLogging.logErrorIfWarn(url: String, requestDto: T, ex: Exception) {
        with(logger) {
            if (config.minSeverity <= Severity.Warn)
                log(Severity.Warn, tag, ex, "[$url][!!][${ex.message}] ${Json.encodeToString(requestDto)}")
        }
    }

    private inline fun <reified T> KLogging.logRsIfDebug(url: String, responseDto: T, duration: Long) {
        with(logger) {
            if (config.minSeverity <= Severity.Debug)
                log(Severity.Debug, tag, null, "[$url][<<][${duration}ms] ${Json.encodeToJsonElement(responseDto)}")
        }
    }

    private inline fun <reified T> KLogging.logRqIfDebug(url: String, requestDto: T) {
        with(logger) {
            if (config.minSeverity <= Severity.Debug)
                log(Severity.Debug, tag, null, "[$url][>>] ${Json.encodeToJsonElement(requestDto)}")
        }
    }

}
