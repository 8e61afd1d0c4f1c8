package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.userAgent
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.CommonRequest

class XpointApiImpl(
  private val currentTimeMillis: () -> Long,
  private val requestFormatter: Json,
) : XpointApi {

  companion object : KLogging()

  private val clients: HashMap<EndpointType, HttpClient> = hashMapOf()

  override suspend fun checkStatus(
    session: Session, request: CommonRequest
  ): CheckStatus {
    val configuration = session.toOptions(type = EndpointType.SHORT)
    val apiHost = session.apiHost

    /**
     * Fails with IllegalStateException before any request if the host has no http or https scheme,
     * since the URL is built by plain concatenation.
     */
    check(apiHost.startsWith("http://") || apiHost.startsWith("https://"))

    /**
     * Taken once, so logged durations count from the first attempt, retries included.
     */
    val start = currentTimeMillis()
    val path = "/check-status"

    var latestException: Exception? = null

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

        val pair = response.body<CheckStatus>() to response.headers
        val duration = currentTimeMillis() - start
        logger.d { "[$url][<<][${duration}ms] ${Json.encodeToJsonElement(pair.first)}" }

        // A JWT sent in the response header goes into the returned status
        val jwt = pair.second["xpoint-jwt"]

        return jwt?.let { jwtString -> pair.first.copy(jwt = jwtString) }
          ?: pair.first
      } catch (ex: ClientRequestException) {
        // Rethrown at once, without retrying or dropping the cached client.
        throw ex
      } catch (ex: Exception) {
        if (ex.isNSURLCancellationException()) {
          throw ServerTrustException()
        }

        logger.w("Client removed after exception: $ex")
        // The cached client for this endpoint type is closed and dropped, so the next attempt gets
        // a fresh one from getClient.
        clients.remove(configuration.endpointType)?.close()

        // A cancellation is stored and the loop goes on, but without the warning log or the wait.
        if (ex !is CancellationException) {
          if (ex !is NullPointerException) {
            logger.w(ex) { "[$url][!!][${ex.message}] ${Json.encodeToString(request)}" }
          }

          // Waits 2 seconds between attempts but not after the last one; a failure of the wait
          // itself is logged and the loop still goes on.
          if (attempt != configuration.maxAttempts - 1) {
            try {
              delay(2.seconds)
            } catch (delayException: Exception) {
              logger.w(delayException) { "[$url][!!][${delayException.message}]" }
            }
          }
        }

        latestException = ex
      }
    }

    /**
     * Reached only after every attempt failed, so it rethrows the last failure; with maxAttempts
     * of zero no attempt ran and requireNotNull throws instead.
     */
    throw requireNotNull(latestException) { "Required value was null." }
  }

  /**
   * Each entry carries a duration in milliseconds, 5000 being 5 seconds.
   */
  enum class EndpointType(val millisecond: Long) {
    SHORT(5000),
    PING(5000),
    LONG(15000),
  }

}
