package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.userAgent
import io.ktor.util.InternalAPI
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.ForceCheckInitResponse

class XpointApiImpl(
	private val currentTimeMillis: () -> Long,
) : XpointApi {

	@OptIn(ExperimentalSerializationApi::class)
	private val requestFormatter =
		Json {
			encodeDefaults = false
			explicitNulls = false
			ignoreUnknownKeys = true
		}

	private val clients = HashMap<EndpointType, HttpClient>()

	enum class EndpointType(
		val millisecond: Long,
	) {
		SHORT(5000.milliseconds.inWholeMilliseconds),
		PING(5000.milliseconds.inWholeMilliseconds),
		LONG(15000.milliseconds.inWholeMilliseconds),
	}

	@OptIn(InternalAPI::class)
	override suspend fun initForce(
		session: Session,
		request: CommonRequest,
	): ForceCheckInitResponse {
		val cfg = toOptions(session, type = EndpointType.SHORT)
		// The host must carry an http or https scheme, otherwise check throws
		// IllegalStateException before any request.
		check(session.apiHost.startsWith("http://") || session.apiHost.startsWith("https://"))
		val mark = currentTimeMillis()
		val n = cfg.maxAttempts
		val prefix = session.apiHost
		val endpoint = "/init-force"
		var lastException: Exception? = null
		// Client errors are rethrown at once; other failures drop the client and retry after a pause.
		for (i in 0..<n) {
			val url = prefix + endpoint
			try {
				logger.d { "[$url][>>] ${Json.encodeToJsonElement(request)}" }
				// Encoded with encodeDefaults and explicitNulls off, so default and null fields
				// are left out of the body; the log line above uses the plain Json instead.
				val bodyStr = requestFormatter.encodeToJsonElement(request)
				val client = getClient(endpointType = cfg.endpointType)
				val response =
					HttpStatement(
						HttpRequestBuilder().apply {
							url(url)
							contentType(ContentType.Application.Json)
							userAgent(cfg.userAgent)
							header("x-api-key", cfg.apiKeyHeader)
							body = bodyStr
							method = HttpMethod.Post
						},
						client,
					).execute()
				return response.body<ForceCheckInitResponse>().to(response.headers)
					.also { r ->
						val elapsed = currentTimeMillis() - mark
						logger.d { "[$url][<<][${elapsed}ms] ${Json.encodeToJsonElement(r.first)}" }
					}.first
			} catch (e: ClientRequestException) {
				throw e
			} catch (e: Exception) {
				// This cancellation is surfaced as a ServerTrustException straight away, with no
				// retry.
				if (isNSURLCancellationException(e)) {
					throw ServerTrustException()
				}
				logger.w("Client removed after exception: $e")
				// Dropping the cached client forces getClient to build a fresh one on the next
				// attempt rather than reuse one that just failed.
				clients.remove(cfg.endpointType)?.close()
				// Cancellations are recorded but neither logged nor followed by the pause before
				// the next attempt.
				if (e is CancellationException) {
					lastException = e
				} else {
					if (e !is NullPointerException) {
						logger.w(e) { "[$url][!!][${e.message}] ${Json.encodeToString(request)}" }
					}
					// No pause after the final attempt, since nothing follows it.
					if (i != n - 1) {
						try {
							delay(2.seconds)
						} catch (delay: Exception) {
							logger.w(delay) { "[$url][!!][${delay.message}]" }
						}
					}
					lastException = e
				}
			}
		}
		// When the loop ends every attempt has failed and stored its exception, so this throws the
		// last failure; with zero attempts lastException is still null and requireNotNull throws
		// instead.
		throw requireNotNull(lastException)
	}

	companion object : KLogging()
}
