package tech.solnovia.sdk

/**
 * Callback that discards the check result; wagering start needs nothing from it.
 */
internal object CommonSdkIgnoreResultClosure : (CheckResult) -> Unit {
    /**
     * The body is empty, so every result, DENIED included, is dropped here.
     */
    override fun invoke(checkResult: CheckResult) {
        // the result is ignored
    }
}
