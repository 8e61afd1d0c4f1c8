/*
 * Holds five nullable configuration strings in atomic references and can mirror another
 * ConfigurationProvider given as base. With a base, the first get or set of any property goes
 * through initialized(), which copies all five base values into the local references once. Later
 * reads come from the local copies. Each setter first triggers that copy, then stores the value
 * locally and writes it through to base, so both hold the same value. destroy clears only the
 * local copies and leaves the copy flag set, so base is not read again afterwards.
 */
package tech.solnovia.sdk

import tech.solnovia.AtomicReference

class InMemoryConfigurationProvider(
    client: String? = null,
    initialUserId: String? = null,
    initialGameUrl: String? = null,
    initialCustomData: String? = null,
    initialBrandName: String? = null,
    val base: ConfigurationProvider? = null,
) : ConfigurationProvider {
    init {
        // A base together with any of client, user id, game URL or custom data is rejected at
        // construction.
        if (client != null || initialUserId != null || initialGameUrl != null || initialCustomData != null) {
            if (base != null) {
                throw RuntimeException("Either base or value fields should be filled")
            }
        }
    }

    private var inited = AtomicReference(false)

    // Copies the values from base once, on first access
    @Synchronized
    fun initialized(): InMemoryConfigurationProvider {
        // @Synchronized makes the check and the copy one step, so two threads reading at the same
        // time do not both copy. Without a base, the flag is never set and the method just returns
        // this.
        if (base != null && !inited.value) {
            clientReference.value = base.client
            userIdReference.value = base.userId
            gameUrlReference.value = base.gameUrl
            customDataReference.value = base.customData
            clientBrandReference.value = base.clientBrand
            inited.value = true
        }
        return this
    }

    private val clientReference = AtomicReference(client)
    override var client: String?
        get() = initialized().clientReference.value
        set(value) {
            // initialized() runs before the write, so a later first access cannot overwrite this
            // value with the base's older one.
            initialized().clientReference.value = value
            base?.let { it.client = value }
        }

    private val userIdReference = AtomicReference(initialUserId)
    override var userId: String?
        get() = initialized().userIdReference.value
        set(value) {
            initialized().userIdReference.value = value
            base?.userId = value
        }

    private val gameUrlReference = AtomicReference(initialGameUrl)
    override var gameUrl: String?
        get() = initialized().gameUrlReference.value
        set(value) {
            initialized().gameUrlReference.value = value
            base?.gameUrl = value
        }

    private val customDataReference = AtomicReference(initialCustomData)
    override var customData: String?
        get() = initialized().customDataReference.value
        set(value) {
            initialized().customDataReference.value = value
            base?.customData = value
        }

    private val clientBrandReference = AtomicReference(initialBrandName)
    override var clientBrand: String?
        get() = initialized().clientBrandReference.value
        set(value) {
            initialized().clientBrandReference.value = value
            base?.clientBrand = value
        }

    override fun destroy() {
        clientReference.value = null
        userIdReference.value = null
        gameUrlReference.value = null
        customDataReference.value = null
        clientBrandReference.value = null
    }
}
