/*
 * Maps SDK states to a connection status. ALLOWED, DENIED and both *_CONNECTED states give
 * CONNECTED, the two *_ERROR states give ERROR, and every other state gives null. fromState never
 * returns FORBIDDEN.
 */
package tech.solnovia.sdk

enum class ConnectionStatus {
    CONNECTED, ERROR, FORBIDDEN;

    companion object {
        fun fromState(state: SdkState): ConnectionStatus? {
            return when (state) {
                SdkState.ALLOWED -> CONNECTED
                SdkState.DENIED -> CONNECTED

                SdkState.LOGGED_CONNECTED -> CONNECTED
                SdkState.SLEEP_CONNECTED -> CONNECTED

                SdkState.LOGGED_ERROR -> ERROR
                SdkState.SLEEP_ERROR -> ERROR

                else -> null
            }
        }
    }
}
