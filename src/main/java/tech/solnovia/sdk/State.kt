/*
 * Keeps the SDK's connection state as a small state machine and reports its changes.
 * tryConnecting, finishConnecting and failConnecting move the sleep and logged states between
 * error, connecting and connected through update, which notifies the StateListener only when the
 * state really changes. A separate flag lets the connection-status callback fire only when the
 * reported status flips.
 */
package tech.solnovia.sdk

import tech.solnovia.AtomicReference

internal class State(private val listener: StateListener) {
    private val sdkStateRef = AtomicReference(SdkState.SLEEP_CONNECTING)
    private val connectionStatusCallbackRef = AtomicReference<((Boolean)->Unit)?>(null)
    /**
     * Starts true, so the callback's first call can only be false, and that call comes from
     * failConnecting.
     */
    private val connectionStatusLast = AtomicReference(true)

    val sdkState get() = sdkStateRef.value

    fun isLoggedIn() = sdkState.isLoggedIn()

    /**
     * An equal state is dropped without notifying the listener.
     */
    fun update(sdkState: SdkState) {
        if (sdkStateRef.value != sdkState) {
            sdkStateRef.value = sdkState
            listener.onSdkStateUpdate(sdkState)
            if (sdkState.isConnectionError()) {
                listener.onInfoUpdate(Pair("", "Check your internet connection."))
            }
        }
    }

    fun tryConnecting() = update(
        when (sdkState) {
            SdkState.SLEEP_ERROR -> SdkState.SLEEP_CONNECTING
            SdkState.LOGGED_ERROR -> SdkState.LOGGED_CONNECTING
            else -> sdkState
        }
    )

    fun finishConnecting() = update(
        when (sdkState) {
            SdkState.SLEEP_CONNECTING -> SdkState.SLEEP_CONNECTED
            SdkState.LOGGED_CONNECTING -> SdkState.LOGGED_CONNECTED
            else -> sdkState
        }
    ).also {
        // This runs even when the state did not change, because only the last reported status
        // decides whether the callback fires.
        if (connectionStatusLast.value == false) {
            connectionStatusCallbackRef.value?.invoke(true)
            connectionStatusLast.value = true
        }
    }

    fun failConnecting() = update(
        when (sdkState) {
            SdkState.SLEEP_CONNECTING -> SdkState.SLEEP_ERROR
            SdkState.LOGGED_CONNECTING -> SdkState.LOGGED_ERROR
            else -> sdkState
        }
    ).also {
        if (connectionStatusLast.value) {
            connectionStatusCallbackRef.value?.invoke(false)
            connectionStatusLast.value = false
        }
    }

    fun setConnectionStatusCallback(callback: (Boolean)->Unit) {
        connectionStatusCallbackRef.value = callback
    }
}
