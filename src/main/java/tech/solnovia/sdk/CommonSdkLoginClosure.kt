/*
 * Logs a user in: an empty user id is rejected, a new client key is validated before it is stored,
 * and the environment, custom data and user id references are updated. Only when at least one of
 * these changed is the state set to LOGGED_CONNECTING and the implicit session dropped.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.runBlocking

internal class CommonSdkLoginClosure(
    private val userId: String,
    private val client: String?,
    private val sdk: CommonSdk,
    private val customData: String?,
) : () -> Unit {

    override operator fun invoke() {
        if (userId.isEmpty()) throw RuntimeException("User id should be specified")

        var changed = false

        // A null or blank client keeps the current client and environment, so only custom data and
        // user id can change.
        val (clientKey, environmentType) = when {
            client.isNullOrBlank() -> null to sdk.environmentTypeReference.value
            else -> EnvironmentType.splitRawKey(client)
        }

        CommonSdk.logger.d { "-->> login: userId=${userId}, client=${clientKey}, customData=${customData}, environmentType=${environmentType}" }

        if (!clientKey.isNullOrBlank()) {
            if (sdk.clientReference.value != clientKey) {
                val validClient: Boolean = try {
                    runBlocking {
                        sdk.clientConfigService.isClientKeyValid(clientKey, environmentType.routingServiceURL)
                    }
                } catch (ex: Throwable) {
                    false
                }
                if (!validClient) {
                    CommonSdk.logger.e { "The attempt change of client from ${sdk.clientReference.value} to $clientKey resulted ClientNotFoundException" }
                    throw ClientNotFoundException(clientKey)
                }
                changed = true
                sdk.clientReference.value = clientKey
            }
        }
        if (sdk.environmentTypeReference.value != environmentType) {
            changed = true
            sdk.environmentTypeReference.value = environmentType
        }


        if (sdk.customDataReference.value != customData) {
            changed = true
            sdk.customDataReference.value = customData
        }

        if (sdk.userIdReference.value != userId) {
            changed = true
            sdk.userIdReference.value = userId
        }

        // Repeating a login with the same values does nothing.
        if (!changed) return

        sdk.state.update(SdkState.LOGGED_CONNECTING)

        sdk.dropImplicitSession()
    }

}
