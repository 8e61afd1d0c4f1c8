/*
 * Abstract contract for fetching a client's configuration and validating a client key against a
 * routing service URL; ignoreCache defaults to false.
 */
package tech.solnovia.sdk

public abstract class ClientConfigService {
    public abstract suspend fun getClientConfig(clientKey: String, routingServiceUrl: String): ClientConfig

    public abstract suspend fun isClientKeyValid(
            clientKey: String,
            routingServiceUrl: String,
            ignoreCache: Boolean = false,
    ): Boolean
}
