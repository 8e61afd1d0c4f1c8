/*
 * Requests a Play Integrity token for this device and remembers the outcome, success or failure,
 * for the object's lifetime. The nonce is the URL-safe, unpadded, unwrapped Base64 encoding of a
 * fixed prefix followed by the device id, which is read once at construction.
 * getPlayIntegrityApiToken blocks its calling thread on the Play task.
 */
package tech.solnovia.sdk

import android.content.Context
import android.util.Base64
import co.touchlab.kermit.KLogging
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException
import tech.solnovia.AtomicReference

/**
 * Класс, отвечающий за получение и кэширование информации об аттестации устройства
 */
class AttestationStatusProvider(private val context: Context,
                                deviceIdProvider: () -> String) {
    companion object : KLogging() {
        private const val DEFAULT_MAX_ATTEMPTS = 2
        private const val SAFETYNET_PROVIDER_TIMEOUT = 10000L
    }
    private val deviceId: String = deviceIdProvider()

    /**
     * Holds either a token or a failure message; once it is set, every later call returns it
     * without contacting Play.
     */
    private val storedJwsRef: AtomicReference<String?> = AtomicReference(null)

    internal fun getPlayIntegrityApiToken(): String {
        // An empty device id returns a fixed string at once, and that result is not cached.
        if (deviceId.isEmpty()) return `Deobfuscator$sdk$Release`.getString(-1490637294444L)
        storedJwsRef.value?.let { return it }

        val nonce =
            Base64.encodeToString(
                (`Deobfuscator$sdk$Release`.getString(-1494932261740L) + deviceId).toByteArray(StandardCharsets.UTF_8),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )

        var jws: String? = null
        var failureMessage: String? = null
        // There are two attempts, each bounded to 10000 ms, so a run of timeouts blocks for about
        // 20 s before giving up.
        for (i in 0 until DEFAULT_MAX_ATTEMPTS) {

            try {
                val integrityManager = IntegrityManagerFactory.create(context)
                jws = Tasks.await(
                    integrityManager.requestIntegrityToken(
                        IntegrityTokenRequest.builder()
                            .setNonce(nonce)
                            .build()
                    ), SAFETYNET_PROVIDER_TIMEOUT, TimeUnit.MILLISECONDS).token()
                logger.d(`Deobfuscator$sdk$Release`.getString(-2040393108332L))
            } catch (e: TimeoutCancellationException) {
                // таймаут: пробуем ещё раз
            } catch (e: TimeoutException) {
                // таймаут: пробуем ещё раз
            } catch (e: ExecutionException) {
                logger.w(`Deobfuscator$sdk$Release`.getString(-2199306898284L), e)
                // ExecutionException wraps the task's failure, so the cause's message is preferred
                // over its own.
                failureMessage = e.cause?.message ?: e.message ?: `Deobfuscator$sdk$Release`.getString(-2289501211500L)
            } catch (e: Throwable) {
                logger.w(`Deobfuscator$sdk$Release`.getString(-2366810622828L), e)
                failureMessage = e.message ?: `Deobfuscator$sdk$Release`.getString(-2551494216556L)
            }
            if (jws != null) {
                storedJwsRef.value = jws
                return jws
            }
        }
        // This is reached only if no attempt produced a token. A message from an earlier attempt
        // survives a later timeout, and when only timeouts occurred the fixed fallback is used.
        val failure = failureMessage ?: `Deobfuscator$sdk$Release`.getString(-2628803627884L)
        storedJwsRef.value = failure

        return failure
    }
}
