package tech.solnovia.sdk

/**
 * Suspend lambda that forwards a possibly null session to sendMetrics.
 */
internal class CommonSdkActionSchedulerClosure(private val sdk: CommonSdk) : suspend (Session?) -> Unit {
	override suspend fun invoke(session: Session?) = sdk.sendMetrics(session)
}
