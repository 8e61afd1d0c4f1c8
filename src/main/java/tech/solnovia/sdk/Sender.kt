package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.coroutineScope
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.Item
import tech.solnovia.dto.Items
import tech.solnovia.dto.UserKey
import tech.solnovia.uuid

/**
 * Sends the environment's collected items to the backend, each kind through its own endpoint.
 */
internal class Sender(
    private val xpointApi: XpointApi,
    private val environment: Environment,
    private val currentTimeMillis: () -> Long,
    private val toServerTime: (Long) -> Long,
    internal val apiInteractionContext: CoroutineContext,
) {
    /**
     * Sends one kind of item; with actualize every item still held is sent again, otherwise only
     * those collected since the session last sent that kind.
     */
    internal class ItemSender(
        val type: CollectedDataType,
        val send: suspend (session: Session, userKey: UserKey, actualize: Boolean) -> Unit,
    )

    /**
     * This is read again on each access, but the senders below take their repositories once, when
     * the Sender is built.
     */
    private val collectedData get() = environment.collectedData
    // The session's additional GPS points go out with the collected ones.
    private val gpsSender = items(CollectedDataType.GPS, collectedData.getGpsItemsRepo()) { s, i -> xpointApi.gps(s, i.copy(rows = i.rows + s.additionalGps())) }
    /**
     * This sender is kept out of the list below, so apps go out only through sendApps.
     */
    private val appSender = batched(CollectedDataType.APP, collectedData.getAppItemsRepo()) { s, i -> xpointApi.app(s, i) }
    private val senders = listOf(
        gpsSender,
        items(CollectedDataType.DEVICE, collectedData.getDeviceItemsRepo()) { s, i -> xpointApi.deviceinfo(s, i) },
        batched(CollectedDataType.WIFI, collectedData.getWiFiItemsRepo(), SenderSendWifiClosure(xpointApi)),
        batched(CollectedDataType.CELL, collectedData.getCellItemsRepo(), SenderSendCellsClosure(xpointApi)),
        batched(CollectedDataType.PC_APP, collectedData.getPcAppItemsRepo(), SenderSendPcAppsClosure(xpointApi)),
    )

    /**
     * broadcastNetworkInfo is passed on as actualize: true resends every item still held of each
     * kind.
     */
    suspend fun send(session: Session, broadcastNetworkInfo: Boolean) = send(session, senders, broadcastNetworkInfo)

    /**
     * Only GPS is sent, and only what is new since the last GPS send.
     */
    suspend fun sendGps(session: Session) = send(session, listOf(gpsSender), false)

    suspend fun sendApps(session: Session) = send(session, listOf(appSender), false)

    /**
     * coroutineScope returns only after every sender started in it has finished.
     */
    private suspend fun send(session: Session, senderList: List<ItemSender>, actualize: Boolean) =
        coroutineScope { SenderSendConcurrentlyClosure(session, senderList, this@Sender, actualize).invoke(this) }

    /**
     * All rows of this kind go out in one request.
     */
    private fun <T : Item> items(
        type: CollectedDataType,
        repository: Repository<T>,
        send: suspend (Session, Items<T>) -> ApiResponse,
    ) = ItemSender(type) { session, userKey, actualize ->
        sendNew(session, type, repository, actualize) { rows, errors, collectionId ->
            send(session, Items(environment.idType, session.toSystemInfo(), userKey, collectionId, rows, errors))
        }
    }

    /**
     * Rows go out in chunks of BATCH_SIZE. For example, 250 rows give batches of 100, 100 and 50,
     * numbered 1, 2 and 3 of 3. No rows still sends one empty batch numbered 1 of 1, so the errors
     * are reported. Every batch carries the same errors and collection id.
     */
    private fun <T : Item> batched(
        type: CollectedDataType,
        repository: Repository<T>,
        send: suspend (Session, BatchedItems<T>) -> ApiResponse,
    ) = ItemSender(type) { session, userKey, actualize ->
        sendNew(session, type, repository, actualize) { rows, errors, collectionId ->
            val batches = rows.chunked(BATCH_SIZE).ifEmpty { listOf(emptyList()) }
            // Batch numbers start at 1, not 0.
            batches.forEachIndexed { index, batch ->
                send(
                    session,
                    BatchedItems(environment.idType, session.toSystemInfo(), userKey, collectionId,
                        index + 1, batches.size, batch.toSet(), errors)
                )
            }
        }
    }

    /**
     * The collection id is the server time of the send; apps are sent again only after
     * APP_SEND_INTERVAL, so their last-sent time is set that far ahead.
     */
    private suspend fun <T : Item> sendNew(
        session: Session,
        type: CollectedDataType,
        repository: Repository<T>,
        actualize: Boolean,
        send: suspend (Set<T>, List<String>, String) -> Unit,
    ) {
        // This is taken before the items are read. The same value stamps the collection id and the
        // last-sent mark.
        val now = currentTimeMillis()
        // With actualize, 0 asks for everything held. A null result sends nothing and leaves the
        // last-sent mark as it was.
        val rows = repository.getItems(if (actualize) 0 else session.lastSent(type)) ?: return
        // Local time 4000 mapped to server time 5000 gives an id such as "5000-<uuid>".
        send(rows, repository.getErrors(), "${toServerTime(now)}-${uuid()}")
        // This is reached only if send returned without throwing. For APP the mark is now +
        // 86_400_000 ms, one day ahead.
        session.lastSent(type, if (type == CollectedDataType.APP) now + APP_SEND_INTERVAL.inWholeMilliseconds else now)
        logger.d { "Sent ${rows.size} $type item(s)" }
    }

    companion object : KLogging() {
        /**
         * Upper bound on rows per batched request.
         */
        private const val BATCH_SIZE = 100
        /**
         * Apps are sent at most once per this interval, unless actualize is set.
         */
        private val APP_SEND_INTERVAL = 1.days
    }
}
