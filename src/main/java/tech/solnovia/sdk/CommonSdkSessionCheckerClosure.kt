/*
 * Exposes a per-session checker. check() means check(false), and each call runs a session check
 * closure through sdk.wrapExceptionIfNeeded.
 */
package tech.solnovia.sdk

class CommonSdkSessionCheckerClosure internal constructor(
    private val sdk: CommonSdk,
    private val key: SessionKey,
) : XpointSdkApi.Checker {

    override fun check(): CheckResult {
        return check(false)
    }

    override fun check(force: Boolean): CheckResult {
        return sdk.wrapExceptionIfNeeded(CommonSdkSessionCheckClosure(sdk, key, force))
    }
}
