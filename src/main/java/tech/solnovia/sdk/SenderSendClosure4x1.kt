package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.util.concurrent.CancellationException

internal class SenderSendClosure4x1(
    private val session: Session,
    private val senderList: List<Sender.ItemSender>,
    private val sender: Sender,
    private val actualize: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val sessionKey = session.toUserKey()
        // One async per item sender, all started before any await, so they run concurrently; the
        // session key is computed once and shared.
        senderList.map { itemSender ->
            scope.async(sender.apiInteractionContext, block = SenderSendClosure4x1x1x1(itemSender, session, sessionKey, actualize))
        }.forEach {
            try {
                it.await()
            } catch (rethrow: Throwable) {
                if (rethrow !is CancellationException) {
                    Sender.logger.e(rethrow) { "Get or send failed: ${rethrow.message}" }
                }
            }
        }
    }
}
