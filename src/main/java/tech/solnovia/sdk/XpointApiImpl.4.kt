package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.userAgent
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.CellItem

class XpointApiImpl (
) : XpointApi {

    companion object: KLogging()

    private val currentTimeMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() }
    private val clients = HashMap<EndpointType, HttpClient>()

    /**
     * Timeouts in milliseconds per endpoint kind; each kind keeps its own cached client in
     * clients.
     */
    enum class EndpointType(val millisecond: Long) {
        SHORT(5000L),
        PING(5000L),
        LONG(15000L)
    }

    private val requestFormatter = Json {
        prettyPrint = true
    }

    override suspend fun cells(session: Session, item: BatchedItems<CellItem>): ApiResponse {
        val options = session.toOptions(type = EndpointType.LONG)
        // The base URL must carry an http or https scheme; anything else fails before any request.
        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))

        val start = this.currentTimeMillis.invoke()
        var exception: Exception? = null

        // The last attempt skips the 2 second pause, so three attempts wait at most 4 seconds in
        // total.
        repeat(options.maxAttempts) { index ->
            val route = "/cell"
            val logHead = "[${session.apiHost}$route]"
            try {
                logger.d { "$logHead[>>] ${Json.encodeToJsonElement(item)}" }

                val cellsResponse: HttpResponse = getClient(options.endpointType).post("${session.apiHost}$route") {
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(requestFormatter.encodeToJsonElement(item))
                }

                val result: ApiResponse = cellsResponse.body()
                // Measured from before the first attempt, so the logged time includes failed
                // attempts and pauses.
                val requestTime = this.currentTimeMillis.invoke() - start
                logger.d { "$logHead[<<][${requestTime}ms] ${Json.encodeToJsonElement(result)}" }
                return result
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                // A cancelled connection that this check matches surfaces as ServerTrustException
                // and ends the retries.
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                } else {
                    logger.w("Client removed after exception: $e")
                    // The failed client is closed and dropped, so the next attempt builds a fresh
                    // one through getClient.
                    clients.remove(options.endpointType)?.close()

                    exception = when(e) {
                        is CancellationException -> e
                        is NullPointerException -> e
                        else -> {
                            logger.w(throwable = e) { "$logHead[!!][${e.message}] ${Json.encodeToString(item)}" }
                            e
                        }
                    }
                }
            }

            // A cancelled attempt is retried right away, without the pause
            if (exception !is CancellationException && index != options.maxAttempts - 1) {
                // A failure of the pause is logged and the next attempt still runs.
                try {
                    delay(2.seconds)
                } catch (exception: Exception) {
                    logger.w(throwable = exception) { "$logHead[!!][${exception.message}]" }
                }
            }
        }

        // Reached only when every attempt failed, so this rethrows the last attempt's exception;
        // with maxAttempts of zero it is still null and this throws instead.
        throw requireNotNull(exception)
    }
}
