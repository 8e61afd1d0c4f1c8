/*
 * Sends the SDK's JSON requests to the API host and to the log service over Ktor clients that all
 * share one engine. Most endpoints follow the same loop: check the host scheme, build Options with
 * a hashed API key and a user agent, post the body encoded with encodeDefaults, and try up to
 * maxAttempts times. A ClientRequestException is rethrown at once, and an NSURLErrorDomain
 * cancellation becomes ServerTrustException. Any other failure closes and removes the cached
 * client for that endpoint type, so getClient builds a new one on the next try. Clients are cached
 * one per EndpointType in a shared map, and the ping client is also rebuilt once it is older than
 * a minute.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import co.touchlab.kermit.Severity
import com.soywiz.krypto.sha1
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.json.JsonPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.userAgent
import io.ktor.util.InternalAPI
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.serializer
import tech.solnovia.AtomicReference
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.AppItem
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.ForceCheckStatusResponse
import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.GameTypesResponse
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.Items
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.JurisdictionAreaDictionaryResponse
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.JurisdictionAreaResponse
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.PcAppItem
import tech.solnovia.dto.PingRequest
import tech.solnovia.dto.PingResponse
import tech.solnovia.dto.SignLogsRequest
import tech.solnovia.dto.SignLogsResponse
import tech.solnovia.dto.WiFiItem
import tech.solnovia.repeatUnless
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Whether exception has status code 409.
 */
fun Throwable.isHTTPConflictError() = (this as? ResponseException)?.response?.status == HttpStatusCode.Conflict

/**
 * True only when the throwable is a Ktor ResponseException whose response status is 404; any other
 * throwable, null status included, gives false.
 */
fun Throwable.isNotFoundException() = (this as? ResponseException)?.response?.status == HttpStatusCode.NotFound

/**
 * Whether the exception message describes a cancelled NSURLErrorDomain request.
 */
fun Throwable?.isNSURLCancellationException() = this?.message?.contains("Domain=NSURLErrorDomain")
    ?.and(this.message?.contains("cancelled") ?: false)
    ?: false

/**
 * Lowercases the client key, puts a fixed prefix in front, hashes the UTF-8 bytes with SHA-1 and
 * returns 40 lowercase hex characters, which are sent as the x-api-key header; keys that differ
 * only in case give the same hash.
 */
@Throws(IOException::class)
fun getHash(client: String): String = "<HASH_SALT>${client.lowercase()}"
    .encodeToByteArray()
    .sha1()
    .hexLower

class ServerTrustException : IOException()

/**
 * currentTimeMillis is used both for request timing and for the age of the ping client; engine
 * backs every HttpClient this class creates, cached or not.
 */
internal class XpointApiImpl(
    private val currentTimeMillis: () -> Long,
    private val engine: HttpClientEngine
) : XpointApi {
    /**
     * The KLogging base of the companion supplies the logger used by every method here.
     */
    companion object : KLogging() {
        // The system property points the log service at another host, such as a local stand-in.
        internal val AUX_SERVICE_HOST = System.getProperty("xpoint.auxServiceHost") ?: "https://sdk-aux.sdkvendor.example"
        /**
         * Attempt count used when a caller gives none: toOptions, defaultOptions and a null
         * maxAttempts in pingapi all fall back to 3.
         */
        private const val DEFAULT_MAX_ATTEMPTS = 3
    }

    /**
     * Groups endpoints by request timeout; each type gets its own cached client, and that client's
     * HttpTimeout requestTimeoutMillis is set to this value.
     */
    enum class EndpointType(val timeoutMillis: Long) {
        SHORT(5000),
        /**
         * PING has the same 5000 ms as SHORT but is a separate type, so its client can be aged out
         * without touching the SHORT client.
         */
        PING(5000),
        /**
         * LONG, at 15 s, is used by the item uploads: cells, deviceinfo, wifi, gps, app and pcapp.
         */
        LONG(15000)
    }

    /**
     * With encodeDefaults on, fields left at their default values are still written; the wire
     * bodies use this formatter, while the debug logs use the plain Json.
     */
    private val requestFormatter = Json { encodeDefaults = true }

    /**
     * Read only by defaultOptions, for calls that take a client key instead of a Session; it stays
     * empty until setUserAgent is called.
     */
    private val defaultUserAgentRef = AtomicReference("")

    /**
     * Holds the time the ping client was last built; starting one minute in the past makes the
     * first ping client count as already expired.
     */
    private val pingUpdated = AtomicReference(currentTimeMillis() - 1.minutes.inWholeMilliseconds)
    /**
     * Holds at most one client per EndpointType; getClient fills it, and failed attempts in the
     * retry loops remove and close their type's entry.
     */
    private val clients = HashMap<EndpointType, HttpClient>()

    /**
     * Only the metrics path lives here; the other endpoints write their paths inline.
     */
    object Path {
        const val METRICS = "/sdk-metrics"
    }

    /**
     * This affects only requests built through defaultOptions; Session-based calls take the user
     * agent from the session.
     */
    override fun setUserAgent(userAgent: String) {
        defaultUserAgentRef.value = userAgent
    }

    /**
     * Performs one POST with the JSON-encoded request and decodes the body as T, then returns it
     * paired with the response headers; any failure, from connecting to decoding, goes up to
     * send's retry loop.
     */
    private suspend inline fun <reified R, reified T> trySend(
        urlHostWithPoint: String,
        request: R,
        options: Options
    ): Pair<T, Headers> {
        // The serializer comes from the static type R, not from the runtime class of request.
        val requestJson = requestFormatter.encodeToJsonElement(requestFormatter.serializersModule.serializer<R>(), request)
        val client = getClient(options.endpointType)
        val requestBuilder =
            HttpRequestBuilder().apply {
                url(urlHostWithPoint)
                contentType(ContentType.Application.Json)
                userAgent(options.userAgent)
                header("x-api-key", options.apiKeyHeader)
                setBody(requestJson)
                method = HttpMethod.Post
            }
        // The request is built first and then run through HttpStatement on the cached client for
        // the endpoint type.
        val response = HttpStatement(requestBuilder, client).execute()
        return response.body<T>() to response.headers
    }

    /**
     * Wraps trySend in the shared retry loop. For example, with maxAttempts 3 and three timeouts
     * it waits 2 s after the first and second tries and then throws the third timeout. With
     * maxAttempts 0 nothing is sent, and requireNotNull throws IllegalArgumentException.
     */
    private suspend inline fun <reified R, reified T> send(
        point: String,
        request: R,
        options: Options,
        apiHost: String
    ): Pair<T, Headers> {
        // A host without an http or https scheme fails with IllegalStateException before any
        // request is made.
        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        // Taken once before the loop, so the time logged for a later attempt includes the earlier
        // failures and pauses.
        val start = currentTimeMillis()
        var e: Exception? = null
        for (i in 0 until options.maxAttempts) {
            val url = apiHost + point
            try {
                // Kermit's lambda form builds the JSON text only when debug logging is enabled.
                logger.d {
                    "[$url][>>] ${
                        Json.encodeToJsonElement(
                            Json.serializersModule.serializer<R>(),
                            request
                        )
                    }"
                }
                // The destructured response is used only for the log; send returns the whole pair,
                // headers included.
                return trySend<R, T>(url, request, options).also { (response, _) ->
                    val ms = currentTimeMillis() - start
                    logger.d {
                        val message = Json.encodeToJsonElement(
                            Json.serializersModule.serializer<T>(),
                            response
                        ).toString()
                        "[$url][<<][${ms}ms] $message"
                    }
                }
            } catch (ex: ClientRequestException) {
                // Client errors are not retried
                throw ex
            } catch (ex: Exception) {
                // Overwritten on each failure, so the final throw reports the last failure rather
                // than the first.
                e = ex
            }
            // This check comes before any cleanup, so a cancelled native request leaves the cached
            // client in place and ends the loop.
            if (e.isNSURLCancellationException()) {
                throw ServerTrustException()
            } else {
                // Drop the client so the next attempt starts with a fresh one
                logger.w("Client removed after exception: $e")
                clients.remove(options.endpointType)?.close()
                // A CancellationException skips both the warning and the pause, so the next
                // attempt starts right away.
                if (e !is CancellationException) {
                    // A NullPointerException still counts as a failed attempt and is retried, but
                    // it is not logged with the request body.
                    if (e !is NullPointerException) {
                        logger.w(e) {
                            val message = Json.encodeToString(
                                Json.serializersModule.serializer<R>(),
                                request
                            )
                            "[$url][!!][${e.message}] $message"
                        }
                    }
                    // There is no pause after the final attempt, because the loop is about to
                    // throw.
                    if (i != options.maxAttempts - 1) {
                        // If delay itself throws, for example because the coroutine was cancelled,
                        // that is only logged and the loop goes on to the next attempt.
                        try {
                            delay(2.seconds)
                        } catch (e: Exception) {
                            logger.w(e) { "[$url][!!][${e.message}]" }
                        }
                    }
                }
            }
        }
        // Reached only after every attempt has failed; e then holds the last failure.
        throw requireNotNull(e)
    }

    /**
     * Returns the cached client for the endpoint type, and builds and stores a new one when none
     * is cached or when the ping client has expired.
     */
    private fun getClient(endpointType: EndpointType): HttpClient {
        val client = clients[endpointType]

        // The ping client is rebuilt once it is older than a minute
        val shouldRecreate = endpointType == EndpointType.PING &&
                (pingUpdated.value + 1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds) < currentTimeMillis()

        // Example: a ping client built at t=0 is reused by a call at t=60 000 ms, since 0 + 60 000
        // is not below 60 000, but a call at t=60 001 ms rebuilds it.
        return if (client == null || shouldRecreate) {
            // An expired ping client is closed before its replacement is stored; for a missing
            // client this does nothing.
            client?.close()

            val newClient = HttpClient(engine) {
                configureClient(this, endpointType.timeoutMillis)
            }
            clients[endpointType] = newClient

            // Only the ping type records its build time; clients of the other types are rebuilt
            // only after a retry loop removes them.
            if (endpointType == EndpointType.PING) {
                pingUpdated.value = currentTimeMillis()
            }

            newClient
        } else
            client
    }

    /**
     * Adds an empty response validator, the JSON plugin and the request timeout for the endpoint
     * type.
     */
    private fun configureClient(httpClientConfig: HttpClientConfig<*>, timeout: Long) {
        httpClientConfig.HttpResponseValidator { }

        httpClientConfig.install(JsonPlugin) { }
        httpClientConfig.install(HttpTimeout) {
            requestTimeoutMillis = timeout
        }

        // With expectSuccess false, Ktor does not throw for non-2xx statuses, so such a response
        // goes on to body decoding like any other.
        httpClientConfig.expectSuccess = false
    }

    /**
     * GETs the routing service's record for the client key and returns the raw body text; the call
     * is handed to repeatUnless with a count of 5 and a test on isSuccess.
     */
    override suspend fun resolveRoutedEnvironment(clientKey: String, routingServiceUrl: String): String {
        val result = (suspend {
                // runCatching fails only on a thrown exception, so the body text is returned
                // whatever the HTTP status.
                runCatching {
                    // Logged at warning level on every try.
                    logger.w("[${routingServiceUrl}][#] routing called for $clientKey")

                    // Uses the shared SHORT client with its 5 s timeout; unlike the retry loops,
                    // this path never removes that client on failure.
                    getClient(EndpointType.SHORT)
                        .get("$routingServiceUrl/api/v1/clients/${clientKey}")
                        .bodyAsText()
                }
            }).repeatUnless(
            5,
            { it.isSuccess }
        )

        // Returns the body text, or throws the failure that runCatching captured.
        return result.getOrThrow()
    }

    /**
     * Posts batched cell items to /cell on the LONG client, with the same retry rules as the other
     * upload calls.
     */
    override suspend fun cells(session: Session, item: BatchedItems<CellItem>): ApiResponse {
        val options = session.toOptions(endpointType = EndpointType.LONG)
        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))

        // Measured once, so the logged time covers every attempt made so far.
        val start = currentTimeMillis()
        var exception: Exception? = null

        // index is the zero-based attempt; because repeat is inline, the return inside this lambda
        // leaves cells itself.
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
                val requestTime = currentTimeMillis() - start
                logger.d { "$logHead[<<][${requestTime}ms] ${Json.encodeToJsonElement(result)}" }
                // A successful decode ends the method; no further attempts are made.
                return result
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                // A cancelled native request ends the loop at once and keeps the cached client.
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                } else {
                    logger.w("Client removed after exception: $e")
                    clients.remove(options.endpointType)?.close()

                    // Every failure, cancellation included, becomes the exception to throw if no
                    // later attempt succeeds; only the other types are logged with the request
                    // body.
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
                // Reached only after a failure, because success returns earlier; the last attempt
                // never pauses.
                try {
                    delay(2.seconds)
                } catch (exception: Exception) {
                    logger.w(throwable = exception) { "$logHead[!!][${exception.message}]" }
                }
            }
        }

        // exception is non-null here whenever maxAttempts is at least 1, since each pass that does
        // not return stores its failure.
        throw requireNotNull(exception)
    }

    /**
     * Posts device info items to /deviceinfo on the LONG client; the request is built by hand and
     * run through HttpStatement, and the retry rules are the same as for the other uploads.
     */
    override suspend fun deviceinfo(session: Session, item: Items<DeviceItem>): ApiResponse {
        val options = session.toOptions(endpointType = EndpointType.LONG)
        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))
        val startTime = currentTimeMillis()
        var exception: Exception? = null
        // A half-open range, so with maxAttempts 3 the indices are 0, 1 and 2.
        for (index in 0..<options.maxAttempts) {
            val url = "${session.apiHost}/deviceinfo"
            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(item)}" }
                val requestBody = requestFormatter.encodeToJsonElement(item)
                val client = getClient(options.endpointType)
                val builder = HttpRequestBuilder()
                builder.url(url)
                builder.contentType(ContentType.Application.Json)
                builder.userAgent(options.userAgent)
                builder.header("x-api-key", options.apiKeyHeader)
                builder.setBody(requestBody)
                builder.method = HttpMethod.Post
                val response = HttpStatement(builder, client).execute()
                val responseBody = response.body<ApiResponse>()
                val requestTime = currentTimeMillis() - startTime
                logger.d { "[$url][<<][${requestTime}ms] ${Json.encodeToJsonElement(responseBody)}" }
                return responseBody
            } catch (ex: ClientRequestException) {
                throw ex
            } catch (ex: Exception) {
                // Thrown before the client is removed, so this case also ends the loop with the
                // cache untouched.
                if (ex.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                // A failed client is dropped so the next attempt gets a fresh one
                logger.w("Client removed after exception: $ex")
                clients.remove(options.endpointType)?.close()
                // Only failures other than cancellation and NullPointerException are logged with
                // the request body.
                if (ex !is CancellationException && ex !is NullPointerException) {
                    logger.w(ex) {
                        "[$url][!!][${ex.message}] ${
                            Json.encodeToString(
                                item
                            )
                        }"
                    }
                }
                // Stored for every failure, so a cancellation on the last attempt is what gets
                // thrown.
                exception = ex
                // Example with 3 attempts: failures at index 0 and 1 each wait 2 s and index 2
                // does not, so three non-cancellation failures take at least 4 s before the throw.
                if (ex !is CancellationException && index != options.maxAttempts - 1) {
                    try {
                        delay(2.seconds)
                    } catch (delayEx: Exception) {
                        logger.w(delayEx) { "[$url][!!][${delayEx.message}]" }
                    }
                }
            }
        }
        throw requireNotNull(exception)
    }

    /**
     * Delegates to the generic request helper; ResponseT is inferred as ApiResponse from the
     * return type.
     */
    override suspend fun wifi(session: Session, items: BatchedItems<WiFiItem>): ApiResponse =
        request(session, "/wifi", items, type = EndpointType.LONG)

    /**
     * The generic form of the retry loop: it POSTs requestBody as JSON to session.apiHost + path
     * on the client for type and decodes the response as ResponseT.
     */
    internal suspend inline fun <reified RequestT : Any, reified ResponseT : Any> request(
        session: Session,
        path: String,
        requestBody: RequestT,
        type: EndpointType,
    ): ResponseT {
        // The key and user agent come from the session, and the attempt count is the default of 3.
        val options = session.toOptions(endpointType = type)
        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))

        val start = currentTimeMillis()

        var exception: Exception? = null
        // attempt is zero-based and decides whether a pause follows the failure.
        repeat(options.maxAttempts) { attempt ->
            val url = "${session.apiHost}$path"
            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(requestBody)}" }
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

                logger.d {
                    "[$url][<<][${duration}ms] ${
                        Json.encodeToJsonElement(
                            result.first
                        )
                    }"
                }

                // Because repeat is inline, this return leaves request itself.
                return result.first
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // The next attempt's getClient builds a new client for this type.
                clients.remove(options.endpointType)?.close()
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) {
                            "[$url][!!][${e.message}] ${
                                Json.encodeToString(
                                    requestBody
                                )
                            }"
                        }
                    }
                }
                exception = e
                // return@repeat ends only this attempt's lambda, so a cancellation goes straight
                // to the next attempt, and the last attempt ends the loop without a pause.
                if (e is CancellationException || attempt == options.maxAttempts - 1) return@repeat
                try {
                    delay(2.seconds)
                } catch (e: Exception) {
                    logger.w(e) { "[$url][!!][${e.message}]" }
                }
            }
        }
        // Reached only when every attempt failed; the last stored failure is thrown.
        throw requireNotNull(exception)
    }

    /**
     * Posts GPS items to /gps on the LONG client; the opt-in covers the direct body assignment in
     * the request builder.
     */
    @OptIn(InternalAPI::class)
    override suspend fun gps(session: Session, item: Items<GpsItem>): ApiResponse {
        val options = session.toOptions(endpointType = EndpointType.LONG)

        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))

        val time = currentTimeMillis()

        // Holds the failure to throw once all attempts have run.
        var lastException: Exception? = null
        val maxAttempts = options.maxAttempts
        repeat(maxAttempts) { i ->
            val url = "${session.apiHost}/gps"
            try {
                // The helper extensions check the logger's severity themselves before encoding
                // anything.
                logRqIfDebug(url, item)
                val serialized = requestFormatter.encodeToJsonElement(item)

                val response = getClient(options.endpointType).post {
                    this.url(url)
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    // The JSON element is assigned to body directly instead of going through
                    // setBody.
                    body = serialized
                }
                val body = response.body<ApiResponse>()
                logRsIfDebug(url, body, currentTimeMillis() - time)
                return body
            } catch (ex: ClientRequestException) {
                throw ex
            } catch (ex: Exception) {
                if (ex.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $ex")
                clients.remove(options.endpointType)?.close()
                // Stored before the cancellation test, so a cancelled last attempt is what gets
                // thrown.
                lastException = ex
                // A cancellation goes on to the next attempt without the pause
                if (ex !is CancellationException) {
                    if (ex !is NullPointerException) {
                        // Logs the failure with the encoded request at warning level.
                        logErrorIfWarn(url, item, ex)
                    }
                    if (i != maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayEx: Exception) {
                            // Same severity test as the helpers: the pause failure is logged only
                            // when warnings are enabled.
                            with(logger) {
                                if (config.minSeverity <= Severity.Warn)
                                    log(Severity.Warn, tag, delayEx, "[$url][!!][${delayEx.message}]")
                            }
                        }
                    }
                }
            }
        }
        throw requireNotNull(lastException)
    }

    /**
     * Logs a failed request with its JSON body at warning level; the body is encoded only when
     * Warn passes the logger's minimum severity.
     */
    private inline fun <reified T> KLogging.logErrorIfWarn(url: String, requestDto: T, ex: Exception) {
        with(logger) {
            if (config.minSeverity <= Severity.Warn)
                log(Severity.Warn, tag, ex, "[$url][!!][${ex.message}] ${Json.encodeToString(requestDto)}")
        }
    }

    /**
     * Logs a decoded response and the elapsed milliseconds at debug level, encoding only when
     * Debug is enabled.
     */
    private inline fun <reified T> KLogging.logRsIfDebug(url: String, responseDto: T, duration: Long) {
        with(logger) {
            if (config.minSeverity <= Severity.Debug)
                log(Severity.Debug, tag, null, "[$url][<<][${duration}ms] ${Json.encodeToJsonElement(responseDto)}")
        }
    }

    /**
     * Logs an outgoing request body at debug level, encoding only when Debug is enabled.
     */
    private inline fun <reified T> KLogging.logRqIfDebug(url: String, requestDto: T) {
        with(logger) {
            if (config.minSeverity <= Severity.Debug)
                log(Severity.Debug, tag, null, "[$url][>>] ${Json.encodeToJsonElement(requestDto)}")
        }
    }

    // Posts the batched app items with a retry loop and returns the decoded API response
    // or rethrows the last failure.
    override suspend fun app(
        session: Session,
        items: BatchedItems<AppItem>,
    ): ApiResponse {
        // Uses the LONG client, with the key and user agent taken from the session.
        val options = session.toOptions(endpointType = EndpointType.LONG)
        val host = session.apiHost
        // A host without an http or https scheme throws IllegalStateException before any attempt.
        check(host.startsWith("http://") || host.startsWith("https://"))

        val startTimeMillis = currentTimeMillis()

        var lastException: Exception? = null
        repeat(options.maxAttempts) { attempt ->
            val url = "$host/app"
            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(items)}" }
                // The serializer is looked up in requestFormatter's module for the inferred
                // BatchedItems<AppItem> type.
                val jsonData =
                    requestFormatter.encodeToJsonElement(
                        requestFormatter.serializersModule.serializer(),
                        items
                    )
                // Because repeat is inline, this return leaves app itself once the body has been
                // decoded and logged.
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
                throw exception
            } catch (exception: Exception) {
                // Stored before the NSURL test; in that case ServerTrustException is thrown
                // anyway.
                lastException = exception
                if (exception.isNSURLCancellationException())
                    throw ServerTrustException()

                logger.w("Client removed after exception: $exception")
                clients.remove(options.endpointType)?.close()

                // Cancellation and NullPointerException are not logged here; every other failure
                // is logged with the request body.
                when (exception) {
                    is CancellationException,
                    is NullPointerException -> {
                    }

                    else -> logger.w(exception) { "[$url][!!][${exception.message}] ${Json.encodeToString(items)}" }
                }
                // Cancelled attempts are retried without waiting
                if (exception !is CancellationException && attempt != options.maxAttempts - 1) {
                    try {
                        delay(2.seconds)
                    } catch (delayException: Exception) {
                        logger.w(delayException) { "[$url][!!][${delayException.message}]" }
                    }
                }
            }
        }

        // Thrown only after all attempts have failed.
        throw requireNotNull(lastException)
    }

  /**
   * Posts batched PC app items to /pcapp on the LONG client; the serializers are named explicitly
   * rather than inferred.
   */
  override suspend fun pcapp(
    session: Session,
    items: BatchedItems<PcAppItem>,
  ): ApiResponse {
    val options = session.toOptions(endpointType = EndpointType.LONG)

    val apiHost = session.apiHost

    check(
      apiHost.startsWith("http://") ||
        apiHost.startsWith("https://"),
    )

    // measured once, before the first attempt
    val startTs = currentTimeMillis()

    var lastException: Exception? = null

    // retry up to maxAttempts times, waiting between failed attempts
    repeat(options.maxAttempts) { loopIndex ->

      val fullUrl = apiHost +
        "/pcapp"

      try {
        // The debug log encodes the items with the plain Json, which may leave out default-valued
        // fields that the wire body carries.
        logger.d {
          "[$fullUrl][>>] " +
            Json.Default.encodeToJsonElement(
              BatchedItems.serializer(
                PcAppItem.serializer(),
              ),
              items,
            )
        }

        // The wire body uses requestFormatter, so default values are included.
        val requestBody = requestFormatter.encodeToJsonElement(
          BatchedItems.serializer(
            PcAppItem.serializer(),
          ),
          items,
        )

        val httpResponse = getClient(options.endpointType).post(fullUrl) {
          contentType(ContentType.Application.Json)
          userAgent(options.userAgent)
          header("x-api-key", options.apiKeyHeader)
          setBody(requestBody)
        }
        // Decodes the response as ApiResponse whatever its status.
        val response = httpResponse.body<ApiResponse>()

        val finishTs = currentTimeMillis()
        logger.d {
          "[$fullUrl][<<][${finishTs - startTs}ms] " +
            Json.Default.encodeToJsonElement(
              ApiResponse.serializer(),
              response,
            )
        }

        // Because repeat is inline, this return leaves pcapp itself.
        return response
      } catch (e: ClientRequestException) {
        throw e
      } catch (e: Exception) {
        // Stored first, so even a cancelled last attempt becomes the thrown failure.
        lastException = e
        if (e.isNSURLCancellationException()) {
          throw ServerTrustException()
        }

        // close and remove client
        logger.w("Client removed after exception: $e")
        // Drops the LONG client so the next attempt builds a new one.
        clients.remove(options.endpointType)?.close()

        if (e !is CancellationException) {
          if (e !is NullPointerException) {
            logger.w(e) {
              "[$fullUrl][!!][${e.message}] " +
                Json.Default.encodeToString(
                  BatchedItems.serializer(
                    PcAppItem.serializer(),
                  ),
                  items,
                )
            }
          }
          // loopIndex is zero-based, so the last attempt, maxAttempts - 1, does not pause.
          if (loopIndex != options.maxAttempts - 1) {
            try {
              delay(2.seconds)
            } catch (delayError: Exception) {
              logger.w(delayError) { "[$fullUrl][!!][${delayError.message}]" }
            }
          }
        }
      }
    }

    // Reached only when every attempt failed.
    throw requireNotNull(lastException)
  }

  /**
   * Posts to /check-status on the SHORT client and returns the decoded CheckStatus, with its jwt
   * replaced by the xpoint-jwt response header when that header is present.
   */
  override suspend fun checkStatus(
    session: Session, request: CommonRequest
  ): CheckStatus {
    val configuration = session.toOptions(endpointType = EndpointType.SHORT)
    val apiHost = session.apiHost

    check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))

    val start = currentTimeMillis()
    val path = "/check-status"

    var latestException: Exception? = null

    // attempt is zero-based; the loop ends early on a return or on any rethrown exception.
    for (attempt in 0 until configuration.maxAttempts) {
      val url = "$apiHost$path"

      try {
        logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }

        val body = requestFormatter.encodeToJsonElement(request)
        val response = getClient(configuration.endpointType).post(url) {
          contentType(ContentType.Application.Json)
          userAgent(configuration.userAgent)
          header("x-api-key", configuration.apiKeyHeader)
          setBody(body)
        }

        // The headers are kept next to the body so the JWT header can be read below.
        val pair = response.body<CheckStatus>() to response.headers
        val duration = currentTimeMillis() - start
        logger.d { "[$url][<<][${duration}ms] ${Json.encodeToJsonElement(pair.first)}" }

        // A JWT sent in the response header goes into the returned status
        val jwt = pair.second["xpoint-jwt"]

        // Example: a header value of "abc" gives a copy with jwt = "abc"; without the header, the
        // body is returned as decoded.
        return jwt?.let { jwtString -> pair.first.copy(jwt = jwtString) }
          ?: pair.first
      } catch (ex: ClientRequestException) {
        throw ex
      } catch (ex: Exception) {
        if (ex.isNSURLCancellationException()) {
          throw ServerTrustException()
        }

        logger.w("Client removed after exception: $ex")
        // A new SHORT client is built on the next getClient call.
        clients.remove(configuration.endpointType)?.close()

        if (ex !is CancellationException) {
          if (ex !is NullPointerException) {
            logger.w(ex) { "[$url][!!][${ex.message}] ${Json.encodeToString(request)}" }
          }

          if (attempt != configuration.maxAttempts - 1) {
            try {
              delay(2.seconds)
            } catch (delayException: Exception) {
              logger.w(delayException) { "[$url][!!][${delayException.message}]" }
            }
          }
        }

        // Stored after the pause rather than before it, so the value thrown at the end is still
        // the last failure.
        latestException = ex
      }
    }

    // The message given is the same as requireNotNull's own default.
    throw requireNotNull(latestException) { "Required value was null." }
  }

	/**
	 * Posts to /init-force on the SHORT client and returns the decoded ForceCheckInitResponse; the
	 * response headers are paired with it but not used. The opt-in covers the direct body
	 * assignment below.
	 */
	@OptIn(InternalAPI::class)
	override suspend fun initForce(
		session: Session,
		request: CommonRequest,
	): ForceCheckInitResponse {
		// The key and user agent come from the session, with the default 3 attempts.
		val cfg = session.toOptions(endpointType = EndpointType.SHORT)
		check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))
		val mark = currentTimeMillis()
		val maxAttempts = cfg.maxAttempts
		val prefix = session.apiHost
		val endpoint = "/init-force"
		var lastException: Exception? = null
		// Client errors are rethrown at once; other failures drop the client and retry after a pause.
		for (i in 0..<maxAttempts) {
			val url = prefix + endpoint
			try {
				logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }
				// Encoded with encodeDefaults on, so fields left at their defaults are still sent;
				// the log line above uses the plain Json instead.
				val bodyStr = requestFormatter.encodeToJsonElement(request)
				// Looked up on each attempt, so a client removed after a failure is rebuilt here.
				val client = getClient(endpointType = cfg.endpointType)
				val response =
					HttpStatement(
						HttpRequestBuilder().apply {
							url(url)
							contentType(ContentType.Application.Json)
							userAgent(cfg.userAgent)
							header("x-api-key", cfg.apiKeyHeader)
							// The JSON element is assigned to body directly instead of going
							// through setBody.
							body = bodyStr
							method = HttpMethod.Post
						},
						client,
					).execute()
				// The pair exists only so the log can read r.first; the trailing .first returns
				// just the body.
				return response.body<ForceCheckInitResponse>().to(response.headers)
					.also { r ->
						val elapsed = currentTimeMillis() - mark
						logger.d { "[$url][<<][${elapsed}ms] ${Json.encodeToJsonElement(r.first)}" }
					}.first
			} catch (e: ClientRequestException) {
				throw e
			} catch (e: Exception) {
				if (e.isNSURLCancellationException()) {
					throw ServerTrustException()
				}
				logger.w("Client removed after exception: $e")
				clients.remove(cfg.endpointType)?.close()
				// A cancellation is stored with no log and no pause, and the next attempt starts
				// at once.
				if (e is CancellationException) {
					lastException = e
				} else {
					if (e !is NullPointerException) {
						logger.w(e) { "[$url][!!][${e.message}] ${Json.encodeToString(request)}" }
					}
					if (i != maxAttempts - 1) {
						try {
							delay(2.seconds)
						} catch (delayException: Exception) {
							logger.w(delayException) { "[$url][!!][${delayException.message}]" }
						}
					}
					// Stored after the pause; it stays the failure to throw unless a later attempt
					// succeeds.
					lastException = e
				}
			}
		}
		throw requireNotNull(lastException)
	}

    /**
     * Posts to /force-result on the SHORT client and returns the decoded response, with jwt taken
     * from the xpoint-jwt header when that header is present.
     */
    override suspend fun forceResult(
        session: Session,
        request: ForceCheckStatusRequest
    ): ForceCheckStatusResponse {
        val options = session.toOptions(endpointType = EndpointType.SHORT)
        val host = session.apiHost
        val method = HttpMethod.Post
        // The same scheme rule as the check() calls elsewhere, written out; error throws
        // IllegalStateException with the same message that check uses.
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            error("Check failed.")
        }
        val start = currentTimeMillis()
        var lastException: Exception? = null
        for (i in 0 until options.maxAttempts) {
            val path = "/force-result"
            val url = host + path
            try {
                // This string form of d has no lambda, so the explicit severity test keeps the
                // request from being encoded when debug is off.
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
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(requestPayload)
                    this.method = method
                }, client).execute()
                val responseBody = httpResponse.body<ForceCheckStatusResponse>()
                // Null when the response carries no such header.
                val xpointJwt = httpResponse.headers["xpoint-jwt"]
                // A JWT sent in the response header replaces the one in the body
                val checkResponse = if (xpointJwt != null) {
                    responseBody.copy(jwt = xpointJwt)
                } else {
                    responseBody
                }
                val time = currentTimeMillis() - start
                if (logger.config.minSeverity <= Severity.Debug) {
                    // The log shows the body as decoded, before the header JWT is applied.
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
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                clients.remove(options.endpointType)?.close()
                if (e !is CancellationException) {
                    // The warning with the request body is written only for failures other than
                    // cancellation and NullPointerException, and only when Warn is enabled.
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
                    // No pause after the last attempt.
                    if (i != options.maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayError: Exception) {
                            logger.w("[$url][!!][${delayError.message}]", throwable = delayError)
                        }
                    }
                }
                // Stored for every failure, cancellation included.
                lastException = e
            }
        }
        throw requireNotNull(lastException)
    }

    /**
     * Posts to /pingapi on the PING client, which getClient renews once a minute; the key and user
     * agent come from defaultOptions, not from a Session.
     */
    override suspend fun pingapi(
        request: PingRequest,
        clientKey: String,
        maxAttempts: Int?,
        apiHost: String
    ): PingResponse {
        // A null maxAttempts falls back to 3; passing 1 turns off retries.
        val options = defaultOptions(clientKey, EndpointType.PING, maxAttempts ?: DEFAULT_MAX_ATTEMPTS)
        // Checked after the options are built, so a missing scheme throws only after getHash has
        // run.
        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        val startTime = currentTimeMillis()
        val path = "/pingapi"
        var lastException: Exception? = null
        // Each failed attempt drops the cached client; a ClientRequestException is rethrown at once,
        // other failures are retried after a two-second pause.
        for (attempt in 0 until options.maxAttempts) {
            val endpointUrl = apiHost + path
            try {
                logger.d { "[$endpointUrl][>>] ${Json.encodeToJsonElement(request)}" }
                val body = requestFormatter.encodeToJsonElement(request)
                val response = getClient(options.endpointType).request {
                    url(endpointUrl)
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(body)
                    method = HttpMethod.Post
                }
                // The headers are read into the pair but only the body is returned.
                val pair = response.body<PingResponse>() to response.headers
                val duration = currentTimeMillis() - startTime
                logger.d { "[$endpointUrl][<<][${duration}ms] ${Json.encodeToJsonElement(pair.first)}" }
                return pair.first
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                // Thrown before the PING client is removed, so that client stays cached.
                if (e.isNSURLCancellationException()) throw ServerTrustException()
                logger.w("Client removed after exception: $e")
                // Removing the PING client also means the next getClient builds a new one and
                // resets its age.
                clients.remove(options.endpointType)?.close()
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) { "[$endpointUrl][!!][${e.message}] ${Json.encodeToString(request)}" }
                    }
                    if (attempt != options.maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayException: Exception) {
                            logger.w(delayException) { "[$endpointUrl][!!][${delayException.message}]" }
                        }
                    }
                }
                // Stored after the pause, so the failure thrown at the end is the last one.
                lastException = e
            }
        }
        throw requireNotNull(lastException)
    }

    /**
     * Posts [request] to the metrics endpoint, retrying up to `maxAttempts` times with a
     * two-second pause after each failed attempt except the last.
     */
    override suspend fun metrics(
        session: Session,
        request: MetricRequest,
    ): ApiResponse {
        // Uses the SHORT client, with the key and user agent taken from the session.
        val options = session.toOptions(endpointType = EndpointType.SHORT)
        check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))

        val timeStarted = currentTimeMillis()
        var lastException: Exception? = null
        for (attemptIndex in 0..<options.maxAttempts) {
            // Built from the Path constant rather than an inline string.
            val url = "${session.apiHost}${Path.METRICS}"
            try {
                logger.d { "[$url][>>] " + Json.encodeToJsonElement(request) }
                val body = requestFormatter.encodeToJsonElement(request)
                // The response is decoded straight to ApiResponse; its headers are not kept.
                val response = getClient(options.endpointType).request {
                    url(url)
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(body)
                    method = HttpMethod.Post
                }.body<ApiResponse>()
                // The elapsed time is read inside the log lambda, so it is only measured when
                // debug logging runs.
                logger.d { "[$url][<<][${currentTimeMillis() - timeStarted}ms] " + Json.encodeToJsonElement(response) }
                return response
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                clients.remove(options.endpointType)?.close()
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) {
                            "[$url][!!][${e.message}] " + Json.encodeToString(request)
                        }
                    }
                    // A pause follows every failed attempt except the last.
                    if (attemptIndex != options.maxAttempts - 1) {
                        // A failed pause is only logged; the next attempt still runs.
                        try {
                            delay(2.seconds)
                        } catch (delayException: Exception) {
                            logger.w(delayException) { "[$url][!!][${delayException.message}]" }
                        }
                    }
                }
                // Stored for every failure, so the last one is what gets thrown.
                lastException = e
            }
        }
        throw requireNotNull(lastException)
    }

    /**
     * Posts to /jurisdiction-area-dictionary on the SHORT client; the key comes from clientKey and
     * the user agent from setUserAgent, not from a Session.
     */
    override suspend fun jurisdictionAreaDictionary(
        clientKey: String,
        request: JurisdictionAreaDictionaryRequest,
        apiHost: String,
    ): JurisdictionAreaDictionaryResponse {
        val opts = defaultOptions(clientKey, EndpointType.SHORT)

        check(
            apiHost.startsWith("http://") ||
                apiHost.startsWith("https://"),
        )

        val startTime = currentTimeMillis()
        val path = "/jurisdiction-area-dictionary"
        // Declared as Throwable, but only Exceptions are stored, since only Exception is caught.
        var lastThrowable: Throwable? = null

        repeat(opts.maxAttempts) {
            val url = apiHost + path
            try {
                logger.d {
                    "[$url][>>] ${Json.encodeToJsonElement(request)}"
                }

                val requestBody = requestFormatter.encodeToJsonElement(request)
                val httpClient = getClient(opts.endpointType)
                // prepareRequest builds a statement, and execute runs it on the cached client.
                val response = httpClient.prepareRequest {
                    url(url)
                    contentType(ContentType.Application.Json)
                    userAgent(opts.userAgent)
                    header("x-api-key", opts.apiKeyHeader)
                    setBody(requestBody)
                    method = HttpMethod.Post
                }.execute()
                // The headers are paired with the body but only the body is returned.
                val res = response.body<JurisdictionAreaDictionaryResponse>() to response.headers
                val duration = currentTimeMillis() - startTime

                logger.d {
                    "[$url][<<][${duration}ms] ${Json.encodeToJsonElement(res.first)}"
                }

                // Because repeat is inline, this return leaves the method itself.
                return res.first
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                // A cancelled native request is reported as a server trust failure
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // A new SHORT client is built on the next attempt.
                clients.remove(opts.endpointType)?.close()
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) {
                            "[$url][!!][${e.message}] ${Json.encodeToString(request)}"
                        }
                    }
                    // it is repeat's zero-based attempt index.
                    if (it != opts.maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayException: Exception) {
                            logger.w(delayException) {
                                "[$url][!!][${delayException.message}]"
                            }
                        }
                    }
                }
                // Stored after the pause; it becomes the thrown failure if no later attempt
                // succeeds.
                lastThrowable = e
            }
        }

        // Thrown only after every attempt has failed.
        throw requireNotNull(lastThrowable)
    }


    // Posts the request to the jurisdiction area endpoint with retries, logs each attempt,
    // and returns the decoded response.
    override suspend fun jurisdictionArea(
        clientKey: String,
        request: JurisdictionAreaRequest,
        apiHost: String
    ): JurisdictionAreaResponse {
        // The key comes from clientKey and the user agent from setUserAgent.
        val options = defaultOptions(clientKey, EndpointType.SHORT)

        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        val startTs = currentTimeMillis()
        // Counted by hand; success or a rethrow leaves the loop before the increment at the end.
        var attempt = 0
        var lastException: Throwable? = null

        while(attempt < options.maxAttempts) {
            val url = "${apiHost}/jurisdiction-area"

            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }

                val body = requestFormatter.encodeToJsonElement(request)

                val client = getClient(options.endpointType)
                // post sets the method, so only the headers and body are added here.
                val response = client.post(url) {
                    contentType(ContentType.Application.Json)
                    userAgent(options.userAgent)
                    header("x-api-key", options.apiKeyHeader)
                    setBody(body)
                }

                val responseObject = response.body<JurisdictionAreaResponse>()

                val delta = currentTimeMillis() - startTs

                logger.d{ "[$url][<<][${delta}ms] ${Json.encodeToJsonElement(responseObject)}"}

                return responseObject
            } catch (ex: ClientRequestException) {
                throw ex // Handled, no retries
            } catch (ex: Exception) {
                if (ex.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }

                // logging exception
                logger.w("Client removed after exception: ${ex}")
                // A new SHORT client is built on the next getClient call.
                clients.remove(options.endpointType)?.close()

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

                // Stored after the pause, so the thrown value is the last failure.
                lastException = ex
            }

            // Runs only after a failed attempt, since every other path leaves the loop.
            attempt++
        }

        throw requireNotNull(lastException)
    }

  // Sends the request with retries; client errors are rethrown at once, other failures
  // drop the cached client and are retried after a pause.
  private suspend inline fun <reified T, reified R> doRequest(
    clientKey: String,
    request: T,
    apiHost: String,
    path: String,
    options: Options = defaultOptions(clientKey, EndpointType.SHORT),
  ): R {
    // The scheme check happens after the default options are built, which already hashes the
    // client key.
    check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
    val baseTime = currentTimeMillis()
    var exception: Exception? = null

    // it is the zero-based attempt, compared with maxAttempts - 1 below to skip the last pause.
    repeat(options.maxAttempts) {
      val url = apiHost + path
      try {
        logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }

        val requestBody = requestFormatter.encodeToJsonElement(request)
        // Decodes straight to R through the reified type, so callers choose the response type by
        // their return type.
        val response = getClient(options.endpointType).request {
          url(url)
          contentType(ContentType.Application.Json)
          userAgent(options.userAgent)
          header("x-api-key", options.apiKeyHeader)
          setBody(requestBody)
          method = HttpMethod.Post
        }.body<R>()

        val elapsed = currentTimeMillis() - baseTime
        logger.d { "[$url][<<][${elapsed}ms] ${Json.encodeToJsonElement(response)}" }
        // Because repeat is inline, this return leaves doRequest itself.
        return response
      } catch (ex: ClientRequestException) {
        throw ex
      } catch (ex: Exception) {
        if (ex.isNSURLCancellationException()) {
          throw ServerTrustException()
        }
        logger.w("Client removed after exception: $ex")
        // The next attempt's getClient builds a new client for this endpoint type.
        clients.remove(options.endpointType)?.close()

        if (ex !is CancellationException) {
          if (ex !is NullPointerException) {
            logger.w(ex) { "[$url][!!][${ex.message}] ${Json.encodeToString(request)}" }
          }

          if (it != options.maxAttempts - 1) {
            try {
              delay(2.seconds)
            } catch (delayEx: Exception) {
              logger.w(delayEx) { "[$url][!!][${delayEx.message}]" }
            }
          }
        }
        // Stored for every failure, cancellation included.
        exception = ex
      }
    }

    throw requireNotNull(exception)
  }

  /**
   * Uses doRequest with the default SHORT options built from clientKey; R is inferred as
   * GameTypesResponse.
   */
  override suspend fun gameTypes(
    clientKey: String,
    request: GameTypesRequest,
    apiHost: String,
  ): GameTypesResponse = doRequest(
    clientKey = clientKey,
    request = request,
    apiHost = apiHost,
    path = "/game-types",
  )

    // Posts the request to "<apiHost>/sign-logs", retrying up to maxAttempts times with a
    // 2 second pause; a client error is rethrown at once, otherwise the last failure is thrown.
    override suspend fun signLogs(
        request: SignLogsRequest,
        apiHost: String,
    ): SignLogsResponse {
        // The options are built from the fixed key "def", so x-api-key carries that key's hash
        // rather than a client's.
        val options = defaultOptions("def", EndpointType.SHORT)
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
                // The headers are read into the pair but only the body is returned.
                val result = response.body<SignLogsResponse>() to response.headers
                val elapsedMillis = currentTimeMillis() - startMillis
                logger.d { "[$requestUrl][<<][${elapsedMillis}ms] ${Json.encodeToJsonElement(result.first)}" }
                return result.first
            } catch (e: ClientRequestException) {
                throw e
            } catch (e: Exception) {
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                // The SHORT client is dropped; the next attempt builds a new one.
                clients.remove(options.endpointType)?.close()
                if (e !is CancellationException) {
                    if (e !is NullPointerException) {
                        logger.w(e) { "[$requestUrl][!!][${e.message}] ${Json.encodeToString(request)}" }
                    }
                    if (attempt != options.maxAttempts - 1) {
                        try {
                            delay(2.seconds)
                        } catch (delayException: Exception) {
                            logger.w(delayException) { "[$requestUrl][!!][${delayException.message}]" }
                        }
                    }
                }
                // Stored after the pause, so the last failure is what gets thrown.
                lastException = e
            }
        }
        throw requireNotNull(lastException)
    }

    /**
     * Posts to /missing-requests on the SHORT client, with the key from clientKey and the user
     * agent from setUserAgent.
     */
    override suspend fun submitMissingResult(
        clientKey: String,
        request: ClientSideDenyRequest,
        apiHost: String
    ): ApiResponse {
        val options = defaultOptions(clientKey, EndpointType.SHORT)
        check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
        val start = currentTimeMillis()
        // Built once before the loop, since it does not change between attempts.
        val url = "$apiHost/missing-requests"
        var exception: Throwable? = null
        for (attempt in 0 until options.maxAttempts) {
            try {
                logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }
                // preparePost builds the statement, and the body is encoded again inside the
                // builder on every attempt.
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
                // Stored first, so a cancelled attempt that continues still counts as the latest
                // failure.
                exception = e
                if (e.isNSURLCancellationException()) {
                    throw ServerTrustException()
                }
                logger.w("Client removed after exception: $e")
                clients.remove(options.endpointType)?.close()
                if (e is CancellationException) {
                    // Skips both the warning and the pause, and goes straight to the next attempt.
                    continue
                }

                if (e !is NullPointerException) {
                    logger.w(e) { "[$url][!!][${e.message}] ${Json.encodeToString(request)}" }
                }
                // No pause after the final attempt.
                if (attempt != options.maxAttempts - 1) {
                    try {
                        delay(2.seconds)
                    } catch (e: Exception) {
                        logger.w(e) { "[$url][!!][${e.message}]" }
                    }
                }
            }
        }
        // Thrown only after every attempt has failed.
        throw requireNotNull(exception)
    }

    /**
     * Asks the log service whether logs are wanted for this device: it GETs /v1/log-requests once,
     * with no retry, and returns true only for status 200. Any other status, or any exception,
     * gives false.
     */
    override suspend fun shouldSendLogs(
        clientKey: String,
        deviceID: String,
        clientBrand: String?,
        userID: String?,
        platform: String?,
    ): Boolean {
        // A var so that the logs after the request can show the full URL actually sent.
        var url = "$AUX_SERVICE_HOST/v1/log-requests"

        return runCatching {
            // A new client with default settings is made on each call instead of using the cache,
            // so the JSON plugin and the cached timeouts do not apply.
            HttpClient(engine) {}
                .prepareGet {
                    url(url)
                    // x-api-key carries the same hash of clientKey as in the API requests.
                    header("x-api-key", getHash(clientKey))
                    parameter("mv", appVersionFull)
                    // Ktor's parameter skips null values, so a null clientBrand or userID leaves
                    // that key out of the query.
                    parameter("cb", clientBrand)
                    parameter("ck", clientKey)
                    parameter("di", deviceID)
                    parameter("ui", userID)
                }.execute()
                .also {
                    // Later log lines use the URL actually requested, query parameters included.
                    url = it.request.url.toString()
                    logger.d { "[${url}][>>] Request need for log send" }
                }
        }.onSuccess {
            // Logs the raw status code, whatever it is.
            logger.d { "[${url}][<<][${it.status.value}]" }
        }.onFailure {
            // A failure is logged at debug level only, and the result becomes false.
            logger.d { "[${url}][!!][${it.message}]" }
        }.map {
            // Only an exact 200 counts; 204, redirects and error statuses all give false.
            it.status == HttpStatusCode.OK
        }.getOrDefault(false)
    }

    /**
     * Uploads the log bytes as the POST body to /v1/logs, once and with no retry, using the same
     * header and query parameters as shouldSendLogs; it returns true only for status 200.
     */
    override suspend fun sendLogs(
        logs: ByteArray,
        clientKey: String,
        deviceID: String,
        clientBrand: String,
        userID: String,
        platform: String
    ): Boolean {
        // A var so that the logs after the request can show the full URL with its query.
        var url = "$AUX_SERVICE_HOST/v1/logs"

        return runCatching {
            // A new default client is made on each call, separate from the cached clients.
            HttpClient(engine) {}.preparePost {
                url(url)
                header("x-api-key", getHash(clientKey))
                parameter("mv", appVersionFull)
                parameter("cb", clientBrand)
                parameter("ck", clientKey)
                parameter("di", deviceID)
                parameter("ui", userID)
                // The raw ByteArray is sent as the body, with no JSON encoding.
                setBody(logs)
            }.execute()
                .also {
                    // Later log lines use the URL actually requested, query parameters included.
                    url = it.request.url.toString()
                    // Logs the upload size; for example, a 2048-byte array is logged as "[2048
                    // bytes]".
                    logger.d { "[${url}][>>][${logs.size} bytes]" }
                }
        }.onSuccess {
            logger.d { "[${url}][<<][${it.status.value}]" }
        }.onFailure {
            logger.d { "[${url}][!!][${it.message}]" }
        }.map {
            // Any status other than 200, or any thrown exception, gives false.
            it.status == HttpStatusCode.OK
        }.getOrDefault(false)
    }

    /**
     * Builds per-call options from a Session: the hashed clientKey as the API key and the
     * session's own user agent, with the default of 3 attempts unless given.
     */
    @Throws(IOException::class)
    private fun Session.toOptions(maxAttempts: Int = DEFAULT_MAX_ATTEMPTS, endpointType: EndpointType): Options {
        return Options(apiKeyHeader = getHash(clientKey), userAgent = this.userAgent(), maxAttempts = maxAttempts, endpointType = endpointType)
    }

    /**
     * Same as toOptions, but for calls without a Session; it takes the user agent stored by
     * setUserAgent.
     */
    @Throws(IOException::class)
    private fun defaultOptions(clientKey: String, endpointType: EndpointType, maxAttempts: Int = DEFAULT_MAX_ATTEMPTS): Options {
        return Options(apiKeyHeader = getHash(clientKey), userAgent = defaultUserAgentRef.value, maxAttempts = maxAttempts, endpointType = endpointType)
    }

    /**
     * Per-call settings read by the retry loops: the two header values, the attempt count, and
     * which cached client to use.
     */
    data class Options(val apiKeyHeader : String, val userAgent : String, val maxAttempts: Int, val endpointType: EndpointType)
}
