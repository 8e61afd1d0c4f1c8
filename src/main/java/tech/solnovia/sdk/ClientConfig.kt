/*
 * Holds a client's remote feature settings and picks a reachable API host from them. The
 * companion's parse reads the JSON "features" object into named lists of primitive values, fixing
 * the order of randomized lists once at load time, and makes sure a "stand" entry exists; empty
 * builds a config holding only that entry. Getters return either a feature's first value, with
 * typed conversions, or its whole list. The select functions try hosts in stored order, ping each
 * through the injected function and cache the outcome with its time, falling back from a
 * jurisdiction list to "stand" and then to a built-in host.
 */
package tech.solnovia.sdk

import kotlin.random.Random
import kotlin.time.Duration
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import tech.solnovia.CasMap

/**
 * The constructor is private, so instances come only from empty, parse and NO_CONFIG. The ping and
 * clock functions are injected, and together they decide both host availability and cache age.
 */
public class ClientConfig private constructor(
    private val clientKey: String,
    private val featuresByName: Map<String, Feature>,
    private val pingFunction: suspend (clientKey: String, baseUrl: String) -> Boolean,
    private val currentTimeMillis: () -> Long
) {

    /**
     * For features parsed from an object with "i" and "p", values already hold the random order
     * chosen at parse time, and every getter reads that order.
     */
    private data class Feature(
        val name: String,
        val values: List<JsonPrimitive>
    )

    /**
     * Maps a raw host entry to its last ping result and the clock time of that ping. It is shared
     * by every selection call on this instance.
     */
    private val cache = CasMap<String, Pair<Boolean, Long>>()

    public fun getApiHost(): String =
        getFeature("stand")!!

    public fun getApiHost(prev: String): String? =
        getNextFeatureItem("stand", prev)

    public fun getApiHostFor(jaId: String): String? =
        getFeature("stand-$jaId")

    public fun getApiHostFor(jaId: String, prev: String): String? =
        getNextFeatureItem("stand-$jaId", prev)

    public fun getJurisdictionAreaSelectionApiHost(): String? =
        getFeature("ja-stand")

    public fun getJurisdictionAreaSelectionApiHost(prev: String): String? =
        getNextFeatureItem("ja-stand", prev)

    /**
     * Returns the item after the first occurrence of prev. For ["a","b"], prev "a" gives "b",
     * while prev "b" (the last item) or an unknown prev gives null.
     */
    private fun getNextFeatureItem(featureName: String, prev: String): String? {
        val list = getFeatureList(featureName) ?: return null

        val idx = list.indexOf(prev)
        return if (idx == -1)
            null
        else
            list.getOrNull(idx + 1)
    }

    /**
     * Only the first value counts; a JSON null there, or no value at all, reads as absent.
     */
    public fun getFeature(name: String): String? =
        featuresByName[name]?.values?.firstOrNull()?.takeIf { it !is JsonNull }?.content

    /**
     * Unlike getFeature, this keeps every item, and no JSON null is filtered out.
     */
    public fun getFeatureList(name: String): List<String>? =
        featuresByName[name]?.values?.map { it.content }

    public fun getIntFeature(name: String): Int? =
        getFeature(name)?.toIntOrNull()

    public fun getLongFeature(name: String): Long? =
        getFeature(name)?.toLongOrNull()

    public fun getDoubleFeature(name: String): Double? =
        getFeature(name)?.toDoubleOrNull()

    /**
     * Only the exact strings "true" and "false" convert; anything else gives null.
     */
    public fun getBooleanFeature(name: String): Boolean? =
        getFeature(name)?.toBooleanStrictOrNull()

    /** Selects API for forwarding to jurisdiction selection service */
    public suspend fun selectApiForJASelection(validationTimeout: Duration): String {
        val jaSelectionApis = getFeatureList("ja-stand")

        return selectWorkingHost(jaSelectionApis, validationTimeout)
            ?: selectApi(validationTimeout)
    }

    /** Selects API for forwarding to jurisdiction service */
    public suspend fun selectApiForJA(
        jaId: String?, validationTimeout: Duration
    ): String {
        // A null jaId is interpolated as text, so the key becomes "stand-null".
        val jaApis = getFeatureList("stand-$jaId")

        return selectWorkingHost(jaApis, validationTimeout)
            ?: selectApi(validationTimeout)
    }

    /** Selects API for forwarding to default API */
    private suspend fun selectApi(validationTimeout: Duration): String {
        // parse and empty always set "stand".
        val apis = getFeatureList("stand")!!

        return selectWorkingHost(apis, validationTimeout)
            ?: "https://$defaultHost.sdk-service.example"
    }

    /**
     * Returns the URL of the first host in list order that is available, using a cached result
     * while it is fresh and pinging otherwise. It returns null for a null list, an empty list or
     * when no host answers.
     */
    private suspend fun selectWorkingHost(apis: List<String>?, validationTimeout: Duration): String? {
        if (apis == null) return null

        for (api in apis) {
            val cached = cache[api]

            // A cached entry is fresh while less than the timeout has passed since its ping. With
            // a 30 s timeout and a ping at 1000 ms, a call at 20000 ms reuses the result (19000 <
            // 30000), but a call at 32000 ms pings again.
            val available = if (cached != null && currentTimeMillis() - cached.second < validationTimeout.inWholeMilliseconds)
                cached.first
            else {
                val baseUrl = if (api.startsWith("http://"))
                    api
                else
                    "https://$api.sdk-service.example"

                val ping = pingFunction(clientKey, baseUrl)

                // Failed pings are cached too, so an unreachable host is skipped without a new
                // ping until its entry goes stale.
                cache[api] = ping to currentTimeMillis()
                ping
            }

            if (available) {
                return if (api.startsWith("http://")) api else "https://$api.sdk-service.example"
            }
        }
        return null
    }

    public companion object {
        private const val defaultHost = "xp23"

        public fun empty(clientKey: String, host: String,
                         pingFunction: suspend (String, String) -> Boolean,
                         currentTimeMillis: () -> Long): ClientConfig =
            ClientConfig(
                clientKey,
                mapOf("stand" to Feature("stand", listOf(JsonPrimitive(host)))),
                pingFunction,
                currentTimeMillis
            )

        /**
         * Entries that parseFeature rejects are dropped. "application.base-entry" is read only to
         * supply "stand" when features lacks it, and a missing "features" object yields a config
         * holding only "stand".
         */
        public fun parse(clientKey: String,
                         json: String,
                         pingFunction: suspend (String, String) -> Boolean,
                         currentTimeMillis: () -> Long,
                         random: Random = Random): ClientConfig {
            val root = Json.decodeFromString<JsonObject>(json)
            val application = root["application"] as? JsonObject
            val apiHost = (application?.get("base-entry") as? JsonPrimitive)?.content

            val featuresJson = root["features"] as? JsonObject
            val features = if (featuresJson != null) {
                featuresJson.mapNotNull { entry ->
                    parseFeature(entry.key, entry.value, random)
                }.groupBy { it.name }
                    .mapValues { it.value.first() }
                    .toMutableMap()
                    .also {
                        // base-entry, or the default host if base-entry is missing, only fills in
                        // "stand" when features does not define it.
                        if (!it.containsKey("stand"))
                            it["stand"] = Feature("stand", listOf(JsonPrimitive(apiHost ?: defaultHost)))
                    }
                    .toMap()
            } else {
                mapOf("stand" to Feature("stand", listOf(JsonPrimitive(apiHost ?: defaultHost))))
            }

            return ClientConfig(clientKey, features, pingFunction, currentTimeMillis)
        }

        /**
         * A primitive becomes a one-item list, and an all-primitive array keeps its order. An
         * object needs an all-primitive "i" array, which is reordered at random. Any other shape,
         * including arrays holding objects or arrays, returns null and the feature is dropped.
         */
        private fun parseFeature(name: String, value: JsonElement, random: Random): Feature? {
            return when (value) {
                is JsonPrimitive ->
                    Feature(name, listOf(value))
                is JsonArray ->
                    if (value.all { it is JsonPrimitive })
                        Feature(name, value.map { it.jsonPrimitive })
                    else
                        null
                is JsonObject -> {
                    val array = value["i"] as? JsonArray
                        ?: return null

                    // Only primitive items are accepted
                    if (!array.all { it is JsonPrimitive }) return null

                    // Weights are used only if "p" is an array whose every element parses as a
                    // number. Otherwise they are ignored.
                    val probabilities = (value["p"] as? JsonArray)
                        ?.takeIf {
                            it.all { element ->
                                (element as? JsonPrimitive)?.content?.toDoubleOrNull() != null
                            }
                        }?.map {
                            it.jsonPrimitive.content.toDouble()
                        }?.toDoubleArray()

                    // If the weights are missing, invalid or of a different count than the items,
                    // the items are shuffled uniformly instead.
                    val reordered = if (probabilities != null && probabilities.size == array.size ) {
                        array.asReorderedArray(probabilities, random)
                    } else {
                        array.shuffled(random)
                    }

                    Feature(name, reordered.map { it.jsonPrimitive })
                }
            }
        }

        /**
         * Draws items one by one without replacement, each with a chance proportional to the
         * weight still left. For weights [1,3] normalized to [0.25,0.75] and a draw of 0.5, the
         * cumulative sum passes 0.25 and then reaches 1.0, so item 1 is picked. The remaining
         * weight 0.25 then renormalizes item 0 to 1, which makes the result [item1, item0].
         */
        private fun JsonArray.asReorderedArray(probabilities: DoubleArray, random: Random): List<JsonElement> {
            var sum = probabilities.sum()
            val probs = probabilities.clone()

            val indices = IntArray(size)
            val picked = BooleanArray(size)

            repeat(size) { iter ->
                if (sum > .0) repeat(probs.size) { i -> probs[i] /= sum }

                val rnd = random.nextDouble()
                var cdf = 0.0
                var maxIdx = picked.indexOfFirst { !it }

                // Walks the cumulative distribution until it reaches rnd. Zero weights are
                // skipped, so an item that was already picked is never chosen again. If every
                // weight left is zero, the first item not yet picked is chosen.
                for (j in indices.indices) {
                    if (cdf >= rnd) break

                    val prob = probs[j]
                    if (prob != .0) {
                        cdf += prob
                        maxIdx = j
                    }
                }
                indices[iter] = maxIdx
                picked[maxIdx] = true
                // probabilities are normalized here, so the remaining total is 1 minus the picked one
                sum = 1.0 - probs[maxIdx]
                probs[maxIdx] = .0
            }

            return indices.map { get(it) }
        }

        /**
         * Has an empty key, no features and a ping that always reports success.
         */
        public val NO_CONFIG: ClientConfig =
            ClientConfig("", emptyMap(), { _, _ -> true }, ClientConfigZeroTimeClosure)
    }
}
