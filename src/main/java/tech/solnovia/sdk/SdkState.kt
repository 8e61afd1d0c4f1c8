/*
 * Models the SDK's lifecycle as sleep or logged-in connection phases followed by access checks,
 * and derives connection status and capability flags from each state.
 */
package tech.solnovia.sdk

enum class SdkState {
    SLEEP_CONNECTING,
    SLEEP_CONNECTED,
    SLEEP_ERROR,
    LOGGED_CONNECTING,
    LOGGED_CONNECTED,
    LOGGED_ERROR,
    CHECKING,
    ALLOWED,
    DENIED;

    /**
     * Connecting states return null since no outcome exists yet.
     */
    fun connectionStatus(): ConnectionStatus? = when (this) {
        SLEEP_CONNECTING,
        SLEEP_CONNECTED,
        LOGGED_CONNECTING -> null
        SLEEP_ERROR,
        LOGGED_ERROR -> ConnectionStatus.ERROR
        CHECKING,
        ALLOWED,
        DENIED,
        LOGGED_CONNECTED -> ConnectionStatus.CONNECTED
    }

    /**
     * Only CHECKING, ALLOWED, DENIED and LOGGED_CONNECTED return true, so DENIED still passes.
     */
    fun canStartGame(): Boolean = connectionStatus() == ConnectionStatus.CONNECTED

    fun isLoggedIn(): Boolean = this != SLEEP_CONNECTING && this != SLEEP_CONNECTED && this != SLEEP_ERROR

    fun isActive(): Boolean = this == CHECKING || this == ALLOWED

    fun isConnectionError(): Boolean = this == SLEEP_ERROR || this == LOGGED_ERROR
}
