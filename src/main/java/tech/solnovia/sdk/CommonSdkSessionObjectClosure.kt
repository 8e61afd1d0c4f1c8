/*
 * Exposes one session, identified by `key`, as the public session object. It holds no session
 * state itself: each getter and setter fetches the state through `sessionState`. Checker factories
 * build checkers bound to the same sdk and key. Setters return this so calls can be chained.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.freeze

internal class CommonSdkSessionObjectClosure(private val sdk: CommonSdk, private val key: SessionKey) :
    XpointSdkExtendedApi.Session {

    /**
     * Resolved through `createOrGet` on every access, so no `Session` reference is kept in this
     * object.
     */
    val sessionState: Session get() = sdk.sessionManager.createOrGet(key)

    override fun checker(): XpointSdkApi.Checker {
        return CommonSdkSessionCheckerClosure(sdk, key).freeze()
    }

    override fun checkerLite(): CheckerLite {
        return CheckerLite(sdk, key).freeze()
    }

    override fun periodicChecker(): PeriodicChecker {
        // The periodic checker gets this object and reads state through the same `sessionState`
        // getter.
        return PeriodicChecker(sdk, key, this).freeze()
    }

    override fun deleteSession() {
        // Resolves the current state for the key first, then asks the manager to delete it.
        sdk.sessionManager.deleteSession(sessionState)
    }

    override fun additionalGps(latitude: Double, longitude: Double, accuracy: Double, timestamp: Long) {
        sessionState.additionalGps(latitude, longitude, accuracy, timestamp)
    }

    /**
     * The returned key combines the stored client key with the environment type through
     * `composeRawKey`.
     */
    override fun clientKey(): String =
        sessionState.environmentType.composeRawKey(sessionState.clientKey)

    override fun userId(): String = sessionState.userId

    override fun sessionId(): String = sessionState.id

    override fun clientBrand(): String? = sessionState.clientBrand

    override fun customData(): String? = sessionState.customData

    override fun customData(customData: String?): XpointSdkApi.Session {
        // Writes straight into the session's reference, so later reads of `customData()` see the
        // new value.
        sessionState.customDataRef.value = customData
        return this
    }

    override fun jurisdictionArea(): XpointSdkApi.JurisdictionArea? =
        sessionState.jurisdictionArea()?.let { XpointSdkApi.JurisdictionArea(it.id, it.name) }

    override fun jurisdictionArea(jurisdictionArea: XpointSdkApi.JurisdictionArea?): XpointSdkApi.Session {
        // A null argument is passed on as null, clearing the area through `jurisdictionArea`.
        sessionState.jurisdictionArea(jurisdictionArea?.let { JurisdictionArea(it.id, it.name) })
        return this
    }

    override fun userAgent(userAgent: String?): XpointSdkApi.Session {
        // A null user agent is stored as an empty string.
        sessionState.updateUserAgent(userAgent ?: "")
        return this
    }

    override fun webVersion(webVersion: String?): XpointSdkApi.Session {
        sessionState.webVersionRef.value = webVersion
        return this
    }
}
