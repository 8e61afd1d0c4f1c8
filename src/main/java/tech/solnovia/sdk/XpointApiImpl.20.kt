package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.HttpStatusCode
import java.io.IOException
import tech.solnovia.AtomicReference
import unnamed.appVersionFull

internal class XpointApiImpl(
    private val engine: HttpClientEngine,
    private val defaultUserAgentRef: AtomicReference<String>,
) : XpointApi {

    override suspend fun shouldSendLogs(
        clientKey: String,
        deviceID: String,
        clientBrand: String,
        userID: String?,
        platform: String,
    ): Boolean {
        // Reassigned after the request so the log lines show the full URL with its query
        // parameters.
        var url = "https://sdk-aux.vendor.example/v1/log-requests"

        // Request errors are caught here and logged, and the call falls back to false instead of
        // propagating.
        return runCatching {
            HttpClient(engine) {}
                .prepareGet {
                    url(url)
                    // The header carries the hashed key while "ck" below sends the key itself.
                    header("x-api-key", clientKey.hash)
                    parameter("mv", appVersionFull)
                    parameter("cb", clientBrand)
                    parameter("ck", clientKey)
                    parameter("di", deviceID)
                    // A null userID is passed as is, so the "ui" parameter can be left out when
                    // there is no user.
                    parameter("ui", userID)
                }.execute()
                .also {
                    // Later log lines use the URL actually requested, query parameters included.
                    url = it.request.url.toString()
                    logger.d { "[${url}][>>] Request need for log send" }
                }
        }.onSuccess {
            logger.d { "[${url}][<<][${it.status.value}]" }
        }.onFailure {
            logger.d { "[${url}][!!][${it.message}]" }
        }.map {
            // Only a 200 status counts as success; any other status, or any thrown failure, yields
            // false, so this method never throws to the caller.
            it.status == HttpStatusCode.OK
        }.getOrDefault(false)
    }

    override suspend fun sendLogs(
        logs: ByteArray,
        clientKey: String,
        deviceID: String,
        clientBrand: String,
        userID: String?,
        platform: String
    ): Boolean {
        var url = "https://sdk-aux.vendor.example/v1/logs"

        return runCatching {
            HttpClient(engine) {}.preparePost {
                url(url)
                header("x-api-key", clientKey.hash)
                parameter("mv", appVersionFull)
                parameter("cb", clientBrand)
                parameter("ck", clientKey)
                parameter("di", deviceID)
                parameter("ui", userID)
                // The raw bytes are sent as the body, and the logged size is the length of this
                // array.
                setBody(logs)
            }.execute()
                .also {
                    // Later log lines use the URL actually requested, query parameters included.
                    url = it.request.url.toString()
                    logger.d { "[${url}][>>][${logs.size} bytes]" }
                }
        }.onSuccess {
            logger.d { "[${url}][<<][${it.status.value}]" }
        }.onFailure {
            logger.d { "[${url}][!!][${it.message}]" }
        }.map {
            // As with shouldSendLogs, anything other than a 200 status, including a thrown
            // failure, returns false.
            it.status == HttpStatusCode.OK
        }.getOrDefault(false)
    }

    @Throws(IOException::class)
    private fun Session.toOptions(maxAttempts: Int = 3, endpointType: EndpointType): Options {
        // maxAttempts defaults to 3 when the caller does not give one.
        return Options(apiKeyHeader = clientKey.hash, userAgent = this.userAgent(), maxAttempts = maxAttempts, endpointType = endpointType)
    }

    @Throws(IOException::class)
    private fun defaultOptions(clientKey: String, endpointType: EndpointType, maxAttempts: Int = 3): Options {
        // Reads the current shared user agent each time, so an update made elsewhere applies to
        // the next options built.
        return Options(apiKeyHeader = clientKey.hash, userAgent = defaultUserAgentRef.value, maxAttempts = maxAttempts, endpointType = endpointType)
    }

    data class Options(val apiKeyHeader : String, val userAgent : String, val maxAttempts: Int, val endpointType: EndpointType)

    /**
     * The value is a duration in milliseconds, e.g. LONG is 15000 ms, i.e. 15 seconds.
     */
    enum class EndpointType(val millisecond : Long) {
        SHORT(5000L),
        PING(5000L),
        LONG(15000L)
    }

    companion object : KLogging()
}
