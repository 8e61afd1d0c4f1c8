package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import tech.solnovia.dto.UserKey

internal class SenderSendClosure4x1x1x1(
    private val itemSender: Sender.ItemSender,
    private val session: Session,
    private val sessionKey: UserKey,
    private val actualize: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        itemSender.send(session, sessionKey, actualize)
    }
}
