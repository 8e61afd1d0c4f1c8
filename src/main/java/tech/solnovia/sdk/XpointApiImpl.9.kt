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
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.PcAppItem
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds

class XpointApiImpl(
  private val currentTimeMillis: () -> Long,
  clients: HashMap<EndpointType, HttpClient>,
  private val requestFormatter: Json,
) : XpointApi {

  private val clients: HashMap<EndpointType, HttpClient> = clients
  companion object : KLogging()

  enum class EndpointType(val millisecond: Long) {
    SHORT(5000L),
    PING(5000L),
    LONG(15000L),
  }

  override suspend fun pcapp(
    session: Session,
    items: BatchedItems<PcAppItem>,
  ): ApiResponse {
    val options = session.toOptions(type = EndpointType.LONG)

    val apiHost = session.apiHost

    // Fails fast with IllegalStateException when the host lacks a scheme, before any request is
    // made.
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
        logger.d {
          "[$fullUrl][>>] " +
            Json.Default.encodeToJsonElement(
              BatchedItems.serializer(
                PcAppItem.serializer(),
              ),
              items,
            )
        }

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
        val response = httpResponse.body<ApiResponse>()

        val finishTs = currentTimeMillis()
        // Elapsed time runs from before the first attempt, so it includes earlier failed attempts
        // and their delays.
        logger.d {
          "[$fullUrl][<<][${finishTs - startTs}ms] " +
            Json.Default.encodeToJsonElement(
              ApiResponse.serializer(),
              response,
            )
        }

        return response
      } catch (e: ClientRequestException) {
        throw e
      } catch (e: Exception) {
        lastException = e
        if (e.isNSURLCancellationException()) {
          throw ServerTrustException()
        }

        // close and remove client
        logger.w("Client removed after exception: $e")
        // The cached client for this endpoint type is closed and dropped so the next attempt's
        // getClient call does not reuse a client that just failed.
        clients.remove(options.endpointType)?.close()

        // Cancellation is not logged and does not wait before the next attempt.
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
          // No delay after the last attempt, so a final failure is rethrown without waiting 2
          // seconds.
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

    // Reached only when every attempt threw a non-ClientRequestException, so lastException is set;
    // if maxAttempts is zero the loop never runs and requireNotNull throws instead.
    throw requireNotNull(lastException)
  }
}
