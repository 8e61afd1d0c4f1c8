package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.GameTypesResponse
import kotlin.time.Duration.Companion.seconds

internal class XpointApiImpl(
  private val currentTimeMillis: () -> Long,
) : XpointApi {

  companion object : KLogging()

  private val clients: HashMap<EndpointType, HttpClient> = HashMap()
  private val requestFormatter: Json = Json
  /**
   * Unknown keys in a response are ignored, so extra fields from the server do not fail decoding.
   */
  private val responseFormatter = Json {
    prettyPrint = false
    encodeDefaults = false
    ignoreUnknownKeys = true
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
    check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))
    // Elapsed time in the response log is measured from before the first attempt, so it includes
    // earlier failures and pauses.
    val baseTime = currentTimeMillis()
    var exception: Exception? = null

    repeat(options.maxAttempts) {
      val url = apiHost + path
      try {
        logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }

        val requestBody = requestFormatter.encodeToJsonElement(request)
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
        return response
      } catch (ex: ClientRequestException) {
        throw ex
      } catch (ex: Exception) {
        if (isNSURLCancellationException(ex)) {
          // This exception ends the retries at once instead of trying again.
          throw ServerTrustException()
        }
        logger.w("Client removed after exception: $ex")
        // Dropping the client makes the next attempt build a fresh one through getClient, so a
        // broken connection pool is not reused.
        clients.remove(options.endpointType)?.close()

        // Cancellation is neither logged nor delayed; the loop still runs the remaining attempts
        // and the cancellation is rethrown at the end.
        if (ex !is CancellationException) {
          if (ex !is NullPointerException) {
            logger.w(ex) { "[$url][!!][${ex.message}] ${Json.encodeToString(request)}" }
          }

          // No pause after the final attempt, so with three attempts the caller waits at most two
          // 2-second delays plus request time.
          if (it != options.maxAttempts - 1) {
            try {
              delay(2.seconds)
            } catch (delayEx: Exception) {
              logger.w(delayEx) { "[$url][!!][${delayEx.message}]" }
            }
          }
        }
        exception = ex
      }
    }

    // Reached only after every attempt failed, so exception holds the last failure; if maxAttempts
    // is zero or less the loop never runs and requireNotNull throws instead.
    throw requireNotNull(exception)
  }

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

  /**
   * One client per endpoint type, created on first use; SHORT and PING get separate clients even
   * though their timeouts match.
   */
  private fun getClient(endpointType: EndpointType) = clients.getOrPut(endpointType) {
    HttpClient(CIO) {
      install(ContentNegotiation) {
        json(responseFormatter)
      }

      install(HttpTimeout) {
        // The same limit covers both connecting and the whole request: 5000 ms for SHORT and PING,
        // 15000 ms for LONG.
        requestTimeoutMillis = endpointType.millisecond
        connectTimeoutMillis = endpointType.millisecond
      }
    }
  }

  class Options(
    val clientKey: String,
    val maxAttempts: Int = 3,
    val endpointType: EndpointType,
    val userAgent: String,
    val apiKeyHeader: String,
  )

  enum class EndpointType(val millisecond: Long) {
    SHORT(5000L),
    PING(5000L),
    LONG(15000L),
  }

  private fun defaultOptions(
    clientKey: String,
    type: EndpointType,
    maxAttempts: Int = 3,
  ) = Options(
    clientKey = clientKey,
    maxAttempts = maxAttempts,
    endpointType = type,
    userAgent = "XpointLibrary",
    apiKeyHeader = clientKey,
  )
}
