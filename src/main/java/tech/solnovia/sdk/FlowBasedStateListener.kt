/*
 * Implements StateListener by writing each callback into a StateFlow for collectors, then
 * forwarding the same call to an optional additional listener. The flows start at
 * SLEEP_CONNECTING, emptyCheckResult, a null-keyed pair and an empty info string with
 * initialProgress. A check result is published both alone and paired with its session key.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tech.solnovia.AtomicReference
import tech.solnovia.freeze

public class FlowBasedStateListener: StateListener {
    private val sdkStateMutableFlow = MutableStateFlow(SdkState.SLEEP_CONNECTING)
    public val sdkStateFlow: StateFlow<SdkState> = sdkStateMutableFlow.asStateFlow()

    /**
     * StateFlow conflates equal values, so setting a result equal to the current one emits nothing
     * to collectors.
     */
    private val checkResultMutableFlow = MutableStateFlow<CheckResult>(emptyCheckResult)
    public val checkResultFlow: StateFlow<CheckResult> = checkResultMutableFlow.asStateFlow()

    private val checkResultPairMutableFlow = MutableStateFlow<Pair<SessionKey?, CheckResult>>(null to emptyCheckResult)
    public val checkResultPairFlow: StateFlow<Pair<SessionKey?, CheckResult>> = checkResultPairMutableFlow.asStateFlow()

    private val infoMutableFlow = MutableStateFlow("" to initialProgress)
    public val infoFlow: StateFlow<Pair<String, String>> = infoMutableFlow.asStateFlow()

    private val additionalListenerRef: AtomicReference<StateListener?> = AtomicReference(null)

    /**
     * Replaces any earlier additional listener; the listener is stored after freeze().
     */
    internal fun setAdditionalListener(additionalListener: StateListener) {
        additionalListenerRef.value = additionalListener.freeze()
    }

    override fun onSdkStateUpdate(sdkState: SdkState) {
        sdkStateMutableFlow.value = sdkState

        // Forwarded only after the flow is updated; when no additional listener is set, nothing is
        // forwarded.
        additionalListenerRef.value?.onSdkStateUpdate(sdkState)
    }

    override fun onCheckResultUpdate(key: SessionKey, checkResult: CheckResult) {
        // The two flows are set one after the other, so a collector may see the new result here
        // before the pair flow changes.
        checkResultMutableFlow.value = checkResult
        checkResultPairMutableFlow.value = key to checkResult

        additionalListenerRef.value?.onCheckResultUpdate(key, checkResult)
    }

    override fun onInfoUpdate(info: Pair<String, String>) {
        infoMutableFlow.value = info

        additionalListenerRef.value?.onInfoUpdate(info)
    }
}
