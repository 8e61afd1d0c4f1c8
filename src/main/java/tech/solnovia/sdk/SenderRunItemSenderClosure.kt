package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import tech.solnovia.dto.UserKey

/**
 * Runs one item sender with the user key and actualize flag shared by the whole send.
 */
internal class SenderRunItemSenderClosure(
    private val itemSender: Sender.ItemSender,
    private val session: Session,
    private val userKey: UserKey,
    private val actualize: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        itemSender.send(session, userKey, actualize)
    }
}
