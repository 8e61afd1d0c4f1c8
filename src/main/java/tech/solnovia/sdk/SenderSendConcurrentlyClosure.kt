package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.util.concurrent.CancellationException

/**
 * Starts all item senders at once on the sender's API context, then waits for each one in list
 * order.
 */
internal class SenderSendConcurrentlyClosure(
    private val session: Session,
    private val senderList: List<Sender.ItemSender>,
    private val sender: Sender,
    private val actualize: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Computed once here rather than once per item sender.
        val userKey = session.toUserKey()
        // One async per item sender, all started before any await, so they run concurrently; the
        // user key is computed once and shared.
        senderList.map { itemSender ->
            scope.async(sender.apiInteractionContext, block = SenderRunItemSenderClosure(itemSender, session, userKey, actualize))
        }.forEach {
            // A failure in one sender is logged and the wait moves on to the rest.
            try {
                it.await()
            } catch (error: Throwable) {
                // Cancellation is not reported as a failed send.
                if (error !is CancellationException) {
                    Sender.logger.e(error) { "Get or send failed: ${error.message}" }
                }
            }
        }
    }
}
