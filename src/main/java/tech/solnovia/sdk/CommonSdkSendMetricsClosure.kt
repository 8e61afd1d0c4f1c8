package tech.solnovia.sdk

/**
 * Suspend lambda that forwards a session to sendMetrics.
 */
internal class CommonSdkSendMetricsClosure(private val sdk: CommonSdk) : suspend (Session) -> Unit {
	/**
	 * Exceptions from sendMetrics reach the caller; nothing is caught here.
	 */
	override suspend fun invoke(session: Session) = sdk.sendMetrics(session)
}
