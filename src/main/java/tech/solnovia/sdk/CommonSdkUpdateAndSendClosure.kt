package tech.solnovia.sdk

/**
 * Forwards session and updateAnyway unchanged to updateAndSend.
 */
internal class CommonSdkUpdateAndSendClosure(private val sdk: CommonSdk) : suspend (Session?, Boolean) -> Unit {
	/**
	 * A null session returns at once, and updateAndSend is never called for it.
	 */
	override suspend fun invoke(session: Session?, updateAnyway: Boolean) { sdk.updateAndSend(session ?: return, updateAnyway) }
}
