/*
 * Reports local deny outcomes to the API and keeps a disk-backed queue of any it could not send.
 * trySubmit builds a request from a session and a check result, then sends it through XpointApi to
 * the host that ClientConfigService selects. The request is appended to the stored JSON list only
 * if sending fails. trySubmitStored later replays that list and drops entries that were accepted
 * or answered with a conflict. Both run on a scope with a supervisor job and hold one mutex, so
 * their storage read-modify-write cycles never interleave.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.Storage
import tech.solnovia.uuid
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.ClientSideDenyRequest

/**
 * Class to send local deny results (without calling x-point API on the server side) back to the API.
 */
internal class ClientSideDenySubmitter(
    private val xpointApi: XpointApi,
    private val environment: Environment,
    private val currentTimeGetter: () -> Long,
    private val configService: ClientConfigService,
    context: CoroutineContext
) {
    /**
     * Supervisor job, so a failed submission coroutine does not cancel the others launched on this
     * scope.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Serializes trySubmit and trySubmitStored, because both read the whole stored list and write
     * it back.
     */
    private val mutex = Mutex()
    private val scope = CoroutineScope(context + job)

    /**
     * A missing, unreadable or undecodable file reads as an empty list, so the next save writes
     * only what is added at that point.
     */
    private fun getStored(): List<ClientSideDenyItem> {
        return runCatching {
            Json.decodeFromString<List<ClientSideDenyItem>>(Storage.main.read(resultStorageFileName).decodeToString())
        }.getOrElse { listOf() }
    }

    private fun save(items: List<ClientSideDenyItem>): Boolean {
        return Storage.main.write(resultStorageFileName, Json.encodeToString(items).encodeToByteArray())
    }

    private fun writeToStorage(item: ClientSideDenyItem): Result<Boolean> {
        return runCatching {
            save(getStored() + item)
        }
    }

    /**
     * List minus removes only the first stored element equal to the item, and each call re-reads
     * the file before saving.
     */
    private fun removeFromStorage(item: ClientSideDenyItem): Result<Boolean> {
        return runCatching {
            save(getStored() - item)
        }
    }

    @OptIn(ExperimentalTime::class)
    private suspend fun submit(item: ClientSideDenyItem): Result<ApiResponse> {
        // Any exception from the config lookup or the API call becomes a failed Result, which is
        // logged below, instead of propagating into the launched coroutine.
        return runCatching {
            val apiHost = configService.getClientConfig(item.clientKey, item.environmentType.routingServiceURL)
                .selectApiForJA(null, 10.minutes)
            xpointApi.submitMissingResult(item.clientKey, item.request, apiHost)
        }.onFailure { e ->
            val requestId = item.request.clientInfo.requestId
            logger.d("Failed to send local deny for request $requestId due to ${e.message}")
        }
    }

    /**
     * Returns null when the check result has no error codes. Otherwise only the first code is
     * reported, and a missing request id is replaced by a fresh uuid.
     */
    private fun tryWrapLocalResult(session: Session, checkResult: CheckResult, reason: String): ClientSideDenyItem? {
        return checkResult.errorCodes?.firstOrNull()?.let { error ->
            ClientSideDenyItem(
                clientKey = session.clientKey,
                request = ClientSideDenyRequest(
                    failureReason = reason,
                    clientInfo = ClientInfo(
                        sessionId = session.id,
                        requestId = checkResult.requestId ?: uuid(),
                        userId = session.userId,
                        deviceId = session.serialNumber,
                        systemInfo = session.toSystemInfo(),
                        deviceInfo = environment.deviceInfo,
                        clientBrand = session.clientBrand,
                        customData = session.customData,
                        requestType = checkResult.nextCheckType
                    ),
                    clientTimestamp = currentTimeGetter(),
                    errorCode = error.code
                ),
                environmentType = session.environmentType
            )
        }
    }

    /**
     * Tries to send client side deny to the API.
     */
    fun trySubmit(session: Session, checkResult: CheckResult, reason: String = "unknown") = scope.launch {
        mutex.withLock {
            val item = tryWrapLocalResult(session, checkResult, reason)
            if (item == null) {
                logger.d("Local deny has no errors - skipping")
                return@withLock
            }

            // A failed send falls back to storing the item for trySubmitStored. If storing also
            // fails, the deny is only logged.
            val sent = submit(item).isSuccess

            if (sent) {
                logger.d("Local deny sent successfully")
            } else if (writeToStorage(item).isSuccess) {
                logger.d("Local deny stored on disk")
            } else {
                logger.d("Failed to store local deny on disk")
            }
        }
    }

    /**
     * Tries to send client side deny items that are stored on the disk.
     */
    fun trySubmitStored() = scope.launch {
        mutex.withLock {
            val storedItems = getStored()
            if (storedItems.isEmpty()) {
                logger.d("Local deny storage is empty")
                return@withLock
            }

            // Iterates the snapshot read above. For example, with three stored items where the
            // second fails with a non-conflict error, the first and third are removed and the
            // second stays for the next call.
            for (storedItem in storedItems) {
                val requestId = storedItem.request.clientInfo.requestId
                val result = submit(storedItem)

                result.onSuccess { resp ->
                    logger.d("Successfully sent local deny for request $requestId")
                    removeFromStorage(storedItem).onFailure {
                        logger.d("Failed to remove local deny for request $requestId")
                    }
                }

                // A conflict response also removes the item, so it is not retried. Any other
                // failure leaves it stored.
                result.onFailure { error ->
                    if (error.isHTTPConflictError()) {
                        logger.d("Conflict received for request $requestId")
                        removeFromStorage(storedItem).onFailure {
                            logger.d("Failed to remove local deny for request $requestId")
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies the logger used above and the storage file name shared by every read and write.
     */
    companion object : KLogging() {
        /**
         * Local deny results storage file name.
         */
        internal const val resultStorageFileName = "local-results"
    }
}
