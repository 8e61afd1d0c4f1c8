/*
 * Sends a ping to the API for a session, or without one, while moving the shared State through
 * connecting, finished or failed. It also feeds ServerTimeEstimator with the request's start and
 * end times. performPing builds the request, calls XpointApi on apiInteractionContext and rethrows
 * any error after updating state. doPing wraps it and returns a yes or no for whether a forced
 * check is wanted.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.PingRequest
import tech.solnovia.dto.PingResponse
import tech.solnovia.dto.SystemInfo
import tech.solnovia.uuid

internal class Pinger(
    private val state: State,
    private val xpointApi: XpointApi,
    private val environment: Environment,
    private val serverTimeEstimator: ServerTimeEstimator,
    private val currentTimeMillis: () -> Long,
    private val apiInteractionContext: CoroutineContext,
) {
    /**
     * True only for a Ktor client error whose response status is 403; any other throwable gives
     * false.
     */
    private fun Throwable.isForbiddenException() =
        (this as? ClientRequestException)?.response?.status == HttpStatusCode.Forbidden

    // Any failure is treated as a request for a forced check
    internal suspend fun doPing(session: Session): Boolean = try {
        // The result is true when the response carries no code, or when its code reports
        // isForceCheck.
        performPing(
            session = session,
            clientKey = session.clientKey,
            apiHost = session.apiHost,
        ).code.let { it == null || it.isForceCheck() }
    } catch (_: Throwable) {
        true
    }

    internal suspend fun performPing(
        session: Session? = null,
        clientKey: String,
        maxAttempts: Int? = null,
        apiHost: String,
    ): PingResponse {
        // State enters connecting before the call; success ends in finishConnecting and most
        // failures in failConnecting, but a 403 leaves neither called.
        state.tryConnecting()
        return runCatching {
            // Taken before the context switch, so the interval handed to the estimator also covers
            // dispatch time.
            val startMillis = currentTimeMillis()
            withContext(apiInteractionContext) {
                // With a session, its clientKey wins over the clientKey parameter.
                xpointApi.pingapi(pingRequest(session), session?.clientKey ?: clientKey, maxAttempts, apiHost)
            }.also {
                serverTimeEstimator.estimateDifference(it.serverTime, startMillis, currentTimeMillis())
                state.finishConnecting()
            }
        }.onFailure {
            // A 403 is neither logged nor marked as a failed connection, yet getOrThrow still
            // rethrows it to the caller.
            if (!it.isForbiddenException()) {
                logger.w(it) { "ping error" }
                state.failConnecting()
            }
        }.getOrThrow()
    }

    /**
     * With no session, the request gets a fresh random session id, userId "ping" and
     * appVersionFull as the mobile version.
     */
    private fun pingRequest(session: Session?): PingRequest {
        val mobileVersion = session?.mobileVersion ?: appVersionFull
        return PingRequest(
            clientInfo = ClientInfo(
                sessionId = session?.id ?: uuid(),
                requestId = uuid(),
                userId = session?.userId ?: "ping",
                deviceId = environment.serialNumber(),
                systemInfo = SystemInfo(
                    environment.platform,
                    mobileVersion,
                    session?.webClientVersion,
                    mobileVersion,
                ),
                deviceInfo = environment.deviceInfo,
                clientBrand = session?.clientBrand,
                customData = session?.customData ?: "",
                jurisdictionArea = session?.jurisdictionArea()
            ),
        )
    }

    companion object : KLogging()
}
