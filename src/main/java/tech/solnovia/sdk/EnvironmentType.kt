/*
 * Maps client keys to environments by prefix. Each type prepends its prefix to build a raw key and
 * derives a routing URL from it. splitRawKey reverses this by matching the lowercased key against
 * the non-empty prefixes and falling back to PROD, whose prefix is empty.
 */
package tech.solnovia.sdk

import kotlinx.serialization.Serializable

@Serializable
public data class EnvironmentType(public val prefix: String) {

    public fun composeRawKey(clientKey: String): RawClientKey = "$prefix$clientKey"

    /**
     * A system property overrides the URL; otherwise underscores become hyphens, so "dev_" yields
     * a host starting "dev-routing" and PROD a host starting "routing".
     */
    public val routingServiceURL: String = System.getProperty("xpoint.routingServiceUrl")
        ?: "https://${prefix.replace("_", "-")}routing.locationsdk.example"

    public companion object {
        /**
         * Example: "QA_Abc" lowercases to "qa_abc" and matches QA, giving "Abc" to QA, because the
         * substring is cut from the original key. "abc" matches nothing and becomes "abc" to PROD.
         */
        public fun splitRawKey(rawClientKey: RawClientKey): Pair<ClientKey, EnvironmentType> =
            rawClientKey.lowercase().let { rawClientKeyLowercase ->
                values.filter { it.prefix.isNotEmpty() }.firstNotNullOfOrNull { environmentType: EnvironmentType ->
                    if (rawClientKeyLowercase.startsWith(environmentType.prefix)) environmentType
                    else null
                }
            }.let { environmentType: EnvironmentType? ->
                environmentType ?: PROD
            }.let { environmentType: EnvironmentType ->
                rawClientKey.substring(environmentType.prefix.length) to environmentType
            }

        public val DEV: EnvironmentType = EnvironmentType("dev_")
        public val QA: EnvironmentType = EnvironmentType("qa_")
        public val CI: EnvironmentType = EnvironmentType("ci_")

        public val PROD: EnvironmentType = EnvironmentType("")

        /**
         * PROD is left out because its empty prefix would match every key; the first matching
         * prefix wins.
         */
        private val values = listOf(DEV, QA, CI)
    }
}

/** A client key without its environment prefix. */
public typealias ClientKey = String

/** A client key as the app gives it, possibly with an environment prefix. */
public typealias RawClientKey = String
