/*
 * Receives state changes, info messages and per-session check results.
 */
package tech.solnovia.sdk

internal interface StateListener {
    fun onSdkStateUpdate(sdkState: SdkState)
    fun onInfoUpdate(info: Pair<String, String>)
    fun onCheckResultUpdate(key: SessionKey, checkResult: CheckResult)
}
