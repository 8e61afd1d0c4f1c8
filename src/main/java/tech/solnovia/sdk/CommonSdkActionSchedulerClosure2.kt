package tech.solnovia.sdk

/**
 * Forwards session and ignoreMTIC unchanged to updateAndSend.
 */
internal class CommonSdkActionSchedulerClosure2(private val sdk: CommonSdk) : suspend (Session?, Boolean) -> Unit {
	override suspend fun invoke(session: Session?, ignoreMTIC: Boolean) { sdk.updateAndSend(session ?: return, ignoreMTIC) }
}
