/*
 * Callable that forwards to the SDK's handler for having no active sessions.
 */
package tech.solnovia.sdk

internal class CommonSdkNoActiveSessionsClosure(private val sdk: CommonSdk) : () -> Unit {
    override operator fun invoke() {
        sdk.doOnNoActiveSessions()
    }
}
