package tech.solnovia.sdk

internal class CommonSdkSessionManagerClosure2(private val receiver: CommonSdk) : () -> Unit {
    /**
     * Forwards the no-active-sessions notification to the SDK.
     */
    override operator fun invoke() {
        receiver.doOnNoActiveSessions()
    }
}
