// Stand-in for the SDK's backend (routing service, API hosts, aux log service), which can't be had
// here. A small HTTP server on the JDK's com.sun.net.httpserver that answers every endpoint the
// SDK's XpointApiImpl calls, computing each answer from the request and from backend-data.json
// (client keys and brands, jurisdiction areas with bounding boxes, game types, log requests).
// Start standalone with main(port [, data file]); in-process with BackendStandIn(port = 0).start().
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class BackendStandIn(
    private val port: Int = 0,
    dataPath: String? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private class Area(val id: String, val name: String, val country: String?, val state: String?,
                       val minLat: Double, val maxLat: Double, val minLon: Double, val maxLon: Double,
                       val gameTypes: List<String>) {
        fun contains(lat: Double, lon: Double) = lat in minLat..maxLat && lon in minLon..maxLon
        fun distance(lat: Double, lon: Double): Double {
            val dLat = max(max(minLat - lat, lat - maxLat), 0.0)
            val dLon = max(max(minLon - lon, lon - maxLon), 0.0)
            return sqrt(dLat * dLat + dLon * dLon)
        }
        fun centreDistance(lat: Double, lon: Double): Double {
            val dLat = lat - (minLat + maxLat) / 2; val dLon = lon - (minLon + maxLon) / 2
            return sqrt(dLat * dLat + dLon * dLon)
        }
        fun ref() = buildJsonObject { put("id", id); put("name", name) }
    }

    private class Client(val key: String, val id: String, val brands: Map<String, List<String>>, val features: JsonObject)
    private data class Row(val client: String, val session: String, val device: String, val user: String, val kind: String, val row: JsonObject)
    private class Fix(val lat: Double, val lon: Double, val time: Long)
    private class Job(val client: Client, val clientInfo: JsonObject, val created: Long, var result: JsonObject? = null)
    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())
    private class BadRequest(message: String) : Exception(message)

    private val data: JsonObject = loadData(dataPath)
    private val version = data.str("backendVersion") ?: "stand-in"
    private val policy = data.obj("policy") ?: JsonObject(emptyMap())
    private val checkIntervalS = policy.long("checkIntervalSeconds") ?: 120
    private val deniedRetryS = policy.long("deniedRetrySeconds") ?: 30
    private val maxFixAgeS = policy.long("maxFixAgeSeconds") ?: 300
    private val forceJobMs = policy.long("forceJobMillis") ?: 200
    private val linkTtlS = policy.long("signedLinkTtlSeconds") ?: 900
    private val secret = (data.str("jwtSecret") ?: "stand-in").toByteArray()
    private val areas: Map<String, Area> = data.arr("areas").orEmpty().map { it.jsonObject }.associate { a ->
        val box = a.obj("box") ?: throw IllegalArgumentException("area without box: $a")
        a.str("id")!! to Area(a.str("id")!!, a.str("name")!!, a.str("country"), a.str("state"),
            box.dbl("minLat")!!, box.dbl("maxLat")!!, box.dbl("minLon")!!, box.dbl("maxLon")!!,
            a.arr("gameTypes").orEmpty().map { it.jsonPrimitive.content })
    }
    private val clients: List<Client> = data.arr("clients").orEmpty().map { it.jsonObject }.map { c ->
        Client(c.str("key")!!, c.str("id") ?: c.str("key")!!,
            c.obj("brands").orEmpty().mapValues { (_, v) -> v.jsonArray.map { it.jsonPrimitive.content } },
            c.obj("features") ?: JsonObject(emptyMap()))
    }
    // The SDK sends the key itself or its hash (getHash: SHA-1 of the salt plus the lowercased key);
    // keys may also carry an environment prefix.
    private val byApiKey: Map<String, Client> = clients.flatMap { c ->
        listOf("", "dev_", "qa_", "ci_").flatMap { p -> listOf((p + c.key).lowercase() to c, hash(p + c.key) to c) }
    }.toMap()

    private val lock = Any()
    private val rows = LinkedHashSet<Row>()
    private val jobs = HashMap<String, Job>()
    private val missing = LinkedHashMap<String, JsonObject>()
    private val pingAddress = HashMap<String, String>()
    private val logs = HashMap<String, MutableList<Int>>()
    private val logsServed = HashSet<String>()
    private val agents = HashMap<String, String>()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    var boundPort: Int = -1; private set
    val baseUrl: String get() = "http://127.0.0.1:$boundPort"

    /** Starts listening on 127.0.0.1 and returns the bound port (a free one when port is 0). */
    fun start(): Int {
        // A restart after stop() binds the port it had, where the SDK's addresses still point.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), if (boundPort > 0) boundPort else port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        boundPort = s.address.port
        return boundPort
    }

    fun stop() {
        server?.stop(0); server = null
        executor?.shutdownNow(); executor = null
    }

    /** Rows taken so far for one data kind (gps, deviceinfo, cell, app, wifi, pcapp, metrics). */
    fun storedRows(kind: String): List<JsonObject> = synchronized(lock) { rows.filter { it.kind == kind }.map { it.row } }
    /** The User-Agent header of the latest request to a path. */
    fun lastUserAgent(path: String): String? = synchronized(lock) { agents[path] }
    fun missingResults(): List<JsonObject> = synchronized(lock) { missing.values.toList() }
    /** Sizes of the log uploads received, per "clientKey|deviceId". */
    fun receivedLogs(): Map<String, List<Int>> = synchronized(lock) { logs.mapValues { it.value.toList() } }

    private fun handle(ex: HttpExchange) {
        synchronized(lock) { agents[ex.requestURI.rawPath] = ex.requestHeaders.getFirst("User-Agent").orEmpty() }
        val reply = try {
            route(ex)
        } catch (e: BadRequest) {
            text(400, e.message ?: "bad request")
        } catch (e: Exception) {
            text(500, "stand-in error: $e")
        }
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Reply {
        var path = ex.requestURI.rawPath
        // Per-area API hosts are this server with /area/<id> in front of the endpoint path.
        val areaHost = Regex("^/area/([^/]+)(/.*)$").find(path)?.let { m -> path = m.groupValues[2]; dec(m.groupValues[1]) }
        val method = ex.requestMethod
        val apiKey = ex.requestHeaders.getFirst("x-api-key")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { p -> dec(p.substringBefore('=')) to dec(p.substringAfter('=', "")) }
        val bytes = ex.requestBody.use { it.readBytes() }
        if (method == "GET" && path.startsWith("/api/v1/clients/")) return routing(dec(path.removePrefix("/api/v1/clients/")))
        if (method == "GET" && path == "/v1/log-requests") return shouldSendLogs(query, apiKey)
        if (method == "POST" && path == "/v1/logs") return sendLogs(query, apiKey, bytes)
        if (method != "POST") return text(405, "$method not allowed on $path")
        val body = try {
            Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        } catch (e: Exception) {
            throw BadRequest("body is not a JSON object: ${e.message}")
        }
        if (path == "/sign-logs") return signLogs(body)
        val client = apiKey?.let { byApiKey[it.lowercase()] } ?: return text(403, "Unknown API key")
        val via = areaHost?.let { " via area host $it" }.orEmpty()
        return when (path) {
            "/pingapi" -> ping(client, body, ex.remoteAddress.address.hostAddress, via)
            "/gps", "/deviceinfo", "/cell", "/app", "/wifi", "/pcapp" -> items(client, path.drop(1), body, via)
            "/sdk-metrics" -> metrics(client, body, via)
            "/check-status" -> checkStatus(client, body, via)
            "/init-force" -> initForce(client, body, via)
            "/force-result" -> forceResult(client, body, via)
            "/game-types" -> gameTypes(client, body)
            "/jurisdiction-area-dictionary" -> dictionary(client, body)
            "/jurisdiction-area" -> jurisdictionArea(client, body)
            "/missing-requests" -> missingRequest(client, body)
            else -> text(404, "No endpoint $path")
        }
    }

    // GET <routing>/api/v1/clients/<key>: the client config. An unknown key gets 404 with a plain
    // text body, which the SDK's ClientConfig.parse rejects, so the key counts as not found.
    // "def" is the SDK's default key (start, reconnect and network changes probe the routing
    // service with it): it gets the API hosts and no areas.
    private fun routing(key: String): Reply {
        val lower = key.lowercase()
        val c = clients.firstOrNull { it.key.lowercase() == lower }
            ?: clients.firstOrNull { cl -> listOf("dev_", "qa_", "ci_").any { p -> (p + cl.key).lowercase() == lower } }
            ?: Client("def", "default", emptyMap(), JsonObject(emptyMap())).takeIf { lower == "def" }
            ?: return text(404, "Client '$key' not found")
        val base = baseUrl
        return json(200, buildJsonObject {
            putJsonObject("application") { put("base-entry", base) }
            putJsonObject("portal") { put("base-entry", base) }
            putJsonObject("features") {
                putJsonArray("stand") { add(base) }
                putJsonArray("ja-stand") { add(base) }
                clientAreas(c).forEach { a -> putJsonArray("stand-${a.id}") { add("$base/area/${enc(a.id)}") } }
                c.features.forEach { (k, v) -> put(k, v) }
            }
        })
    }

    private fun ping(c: Client, body: JsonObject, address: String, via: String): Reply {
        val ci = body.obj("clientInfo") ?: throw BadRequest("clientInfo missing")
        val session = ci.str("sessionId") ?: ci.str("id") ?: ""
        // A session seen from another address than at its last ping is asked for a forced check.
        val previous = synchronized(lock) { pingAddress.put("${c.id}|$session", address) }
        val code = if (previous != null && previous != address) "FORCE_CHANGE_IP" else "INTERVAL"
        return json(200, buildJsonObject {
            put("code", code)
            put("debugInfo", debug("pong for ${c.id}, session $session from $address$via"))
            put("serverTime", clock())
        })
    }

    // Items / BatchedItems: rows are stored per client and session (collectionId, device, user);
    // rows already stored are not taken again, GPS rows without a usable fix are refused.
    private fun items(c: Client, kind: String, body: JsonObject, via: String): Reply {
        val userKey = body.obj("userKey") ?: throw BadRequest("userKey missing")
        val sent = body.arr("rows") ?: throw BadRequest("rows missing")
        val session = body.str("collectionId") ?: ""
        var taken = 0; var repeated = 0; var refused = 0
        synchronized(lock) {
            for (r in sent) {
                val row = r as? JsonObject
                if (row == null || (kind == "gps" && fixOf(row) == null)) { refused++; continue }
                if (rows.add(Row(c.id, session, userKey.str("deviceId") ?: "", userKey.str("userId") ?: "", kind, row))) taken++ else repeated++
            }
        }
        val batch = body.long("batchNumber")?.let { " batch $it/${body.long("totalBatches")}," }.orEmpty()
        val errs = body.arr("errors")?.size ?: 0
        return json(200, buildJsonObject {
            put("debugInfo", debug("$kind: took $taken of ${sent.size} rows ($repeated already stored, $refused refused),$batch $errs collection errors, session $session$via"))
        })
    }

    private fun metrics(c: Client, body: JsonObject, via: String): Reply {
        val ci = body.obj("clientInfo") ?: throw BadRequest("clientInfo missing")
        val sent = body.arr("metrics") ?: throw BadRequest("metrics missing")
        var taken = 0
        synchronized(lock) {
            sent.forEach { m ->
                val row = buildJsonObject { put("checkRequestId", body.str("checkRequestId")); m.jsonObject.forEach { (k, v) -> put(k, v) } }
                if (rows.add(Row(c.id, ci.str("sessionId") ?: "", ci.str("deviceId") ?: "", ci.str("userId") ?: "", "metrics", row))) taken++
            }
        }
        return json(200, buildJsonObject { put("debugInfo", debug("metrics: took $taken of ${sent.size} for request ${body.str("checkRequestId")}$via")) })
    }

    private fun checkStatus(c: Client, body: JsonObject, via: String): Reply {
        val ci = body.obj("clientInfo") ?: throw BadRequest("clientInfo missing")
        val status = evaluate(c, ci, via)
        return json(200, status, mapOf("xpoint-jwt" to status.str("jwt")!!))
    }

    private fun initForce(c: Client, body: JsonObject, via: String): Reply {
        val ci = body.obj("clientInfo") ?: throw BadRequest("clientInfo missing")
        val id = UUID.randomUUID().toString()
        synchronized(lock) { jobs[id] = Job(c, ci, clock()) }
        return json(200, buildJsonObject {
            put("jobId", id)
            put("debugInfo", debug("force job $id for request ${ci.str("requestId")}$via"))
        })
    }

    // A force job is IN_PROGRESS for forceJobMillis, then COMPLETED with the same evaluation as
    // check-status, made once at completion time. An unknown id answers 404 with a FAILED job.
    private fun forceResult(c: Client, body: JsonObject, via: String): Reply {
        val id = body.str("jobId") ?: throw BadRequest("jobId missing")
        val job = synchronized(lock) { jobs[id]?.takeIf { it.client === c } }
            ?: return json(404, buildJsonObject { put("jobStatus", "FAILED"); put("debugInfo", debug("no force job $id")) })
        if (clock() - job.created < forceJobMs) {
            return json(200, buildJsonObject { put("jobStatus", "IN_PROGRESS"); put("debugInfo", debug("force job $id in progress$via")) })
        }
        val result = synchronized(lock) { job.result ?: evaluate(c, job.clientInfo, via).also { job.result = it } }
        return json(200, buildJsonObject {
            put("jobStatus", "COMPLETED")
            put("data", result)
            put("debugInfo", debug("force job $id completed$via"))
            listOf("jwt", "userId", "clientId", "country", "state", "latitude", "longitude").forEach { k -> result[k]?.let { put(k, it) } }
        }, mapOf("xpoint-jwt" to result.str("jwt")!!))
    }

    // ALLOWED when the session's latest fix is fresh and inside the session's area (or any area of
    // the client for its brand when none is set); DENIED with the error codes otherwise.
    private fun evaluate(c: Client, ci: JsonObject, via: String): JsonObject {
        val now = clock()
        val setArea = ci.obj("jurisdictionArea")?.str("id")
        val candidates = if (setArea != null) listOfNotNull(areas[setArea]?.takeIf { it in clientAreas(c) }) else brandAreas(c, ci.str("clientBrand"))
        val fix = latestFix(c, ci)
        val errors = mutableListOf<Pair<Int, String>>()
        var inside: Area? = null
        var age = 0L
        if (candidates.isEmpty()) {
            errors += 3004 to (setArea?.let { "Jurisdiction area $it is not served for this client" } ?: "No jurisdiction area is served for this client and brand")
        } else if (fix == null) {
            errors += 3001 to "No location fix has been received for this session"
        } else {
            age = max(0, now - fix.time)
            if (age > maxFixAgeS * 1000) errors += 3003 to "The latest location fix is ${age / 1000} s old (limit $maxFixAgeS s)"
            inside = candidates.filter { it.contains(fix.lat, fix.lon) }.minByOrNull { it.centreDistance(fix.lat, fix.lon) }
            if (inside == null) errors += 3002 to "Location ${fix.lat}, ${fix.lon} is outside ${candidates.joinToString { it.name }}"
        }
        val allowed = errors.isEmpty()
        // An allowed result is good until the fix gets stale, within the regular interval.
        val interval = if (allowed) min(checkIntervalS, max(10, maxFixAgeS - age / 1000)) else deniedRetryS
        val area = inside ?: setArea?.let { areas[it] }
        val fields = buildJsonObject {
            putJsonArray("errors") { errors.forEach { (code, text) -> addJsonObject { put("code", code); put("description", text) } } }
            put("requestId", ci.str("requestId"))
            put("status", if (allowed) "ALLOWED" else "DENIED")
            put("nextCheckInterval", interval)
            put("nextCheckType", "INTERVAL")
            put("debugInfo", debug("checked session ${ci.str("sessionId")}" + listOfNotNull(ci.str("requestType"), ci.str("checkPhase")).joinToString("/", " (", ")").takeIf { it != " ()" }.orEmpty() + via))
            area?.let { put("jurisdictionArea", it.ref()) }
            ci.str("userId")?.let { put("userId", it) }
            put("clientId", c.id)
            inside?.country?.let { put("country", it) }
            inside?.state?.let { put("state", it) }
            fix?.let { put("latitude", it.lat); put("longitude", it.lon) }
        }
        val jwt = jwt(buildJsonObject {
            put("iss", "xpoint-backend-stand-in"); put("sub", ci.str("userId")); put("sid", ci.str("sessionId"))
            put("rid", ci.str("requestId")); put("cid", c.id); put("status", fields["status"]!!)
            putJsonArray("errors") { errors.forEach { add(it.first) } }
            area?.let { put("ja", it.id) }
            fix?.let { put("lat", it.lat); put("lon", it.lon) }
            put("iat", now / 1000); put("exp", now / 1000 + interval)
        })
        return JsonObject(fields + ("jwt" to JsonPrimitive(jwt)))
    }

    private fun latestFix(c: Client, ci: JsonObject): Fix? {
        val session = ci.str("sessionId"); val device = ci.str("deviceId"); val user = ci.str("userId")
        return synchronized(lock) {
            rows.filter { it.kind == "gps" && it.client == c.id && (it.session == session || (it.device == device && it.user == user)) }
                .mapNotNull { fixOf(it.row) }.maxByOrNull { it.time }
        }
    }

    // GpsItem carries latitude / longitude in millionths of a degree (Int); decimals are degrees.
    private fun fixOf(row: JsonObject): Fix? {
        fun coord(k: String): Double? = (row[k] as? JsonPrimitive)?.let { p ->
            val v = p.doubleOrNull ?: return null
            if (p.content.any { it == '.' || it == 'e' || it == 'E' }) v else v / 1e6
        }
        val lat = coord("latitude") ?: return null
        val lon = coord("longitude") ?: return null
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        val time = row.long("lastGpsTimestamp")?.takeIf { it > 0 } ?: row.long("timestamp") ?: return null
        return Fix(lat, lon, time)
    }

    private fun gameTypes(c: Client, body: JsonObject): Reply {
        val brand = body.str("clientBrand")
        val areaId = body.obj("jurisdictionArea")?.str("id")
        val served = brandAreas(c, brand).filter { areaId == null || it.id == areaId }
        return json(200, buildJsonObject {
            putJsonArray("gameTypes") { served.flatMap { it.gameTypes }.distinct().forEach { add(it) } }
            put("debugInfo", debug("game types of ${served.size} area(s) for brand ${brand ?: "(any)"}${areaId?.let { ", area $it" }.orEmpty()}"))
        })
    }

    private fun dictionary(c: Client, body: JsonObject): Reply {
        val brand = body.str("clientBrand")
        val served = brandAreas(c, brand)
        return json(200, buildJsonObject {
            putJsonArray("jurisdictionAreas") { served.forEach { add(it.ref()) } }
            put("debugInfo", debug("${served.size} area(s) for ${c.id}, brand ${brand ?: "(any)"}"))
        })
    }

    private fun jurisdictionArea(c: Client, body: JsonObject): Reply {
        val ci = body.obj("clientInfo") ?: throw BadRequest("clientInfo missing")
        val fix = body.arr("gpsItems").orEmpty().mapNotNull { (it as? JsonObject)?.let(::fixOf) }.maxByOrNull { it.time }
        val served = brandAreas(c, ci.str("clientBrand"))
        val preferable = fix?.let { f -> served.filter { it.contains(f.lat, f.lon) }.minByOrNull { it.centreDistance(f.lat, f.lon) } }
        val others = (served - setOfNotNull(preferable)).sortedBy { a -> fix?.let { a.distance(it.lat, it.lon) } ?: 0.0 }
        return json(200, buildJsonObject {
            preferable?.let { put("preferableArea", it.ref()) }
            putJsonArray("candidateAreas") { others.forEach { add(it.ref()) } }
            put("debugInfo", debug(if (fix == null) "no location sent" else "location ${fix.lat}, ${fix.lon} is in ${preferable?.name ?: "no served area"}"))
        })
    }

    // A repeat of the same request (same request id and error code) answers 409 Conflict, the
    // status the SDK's ClientSideDenySubmitter treats as final.
    private fun missingRequest(c: Client, body: JsonObject): Reply {
        val ci = body.obj("clientInfo") ?: throw BadRequest("clientInfo missing")
        val key = "${c.id}|${ci.str("requestId")}|${body.str("errorCode")}"
        val (fresh, count) = synchronized(lock) { (missing.putIfAbsent(key, body) == null) to missing.size }
        return if (fresh) json(200, buildJsonObject { put("debugInfo", debug("missing result for request ${ci.str("requestId")} stored ($count stored)")) })
        else json(409, buildJsonObject { put("debugInfo", debug("missing result for request ${ci.str("requestId")} was already submitted")) })
    }

    private fun signLogs(body: JsonObject): Reply {
        val list = body.arr("requestList") ?: throw BadRequest("requestList missing")
        val expires = clock() / 1000 + linkTtlS
        return json(200, buildJsonObject {
            putJsonArray("responseList") {
                list.forEach { item ->
                    val o = item.jsonObject
                    val (file, device, type) = listOf("fileName", "deviceId", "contentType").map { o.str(it) ?: throw BadRequest("$it missing") }
                    val sig = b64(hmac("$device|$file|$type|$expires"))
                    addJsonObject {
                        put("link", "$baseUrl/log-uploads/${enc(device)}/${enc(file)}?contentType=${enc(type)}&expires=$expires&signature=$sig")
                        put("expirationDate", Instant.ofEpochSecond(expires).toString())
                    }
                }
            }
        })
    }

    // Aux log service. A device listed in logRequests is asked once: after its logs arrive the
    // request counts as served. Only 200 means "send"; 204 means no.
    private fun shouldSendLogs(q: Map<String, String>, apiKey: String?): Reply {
        val (ck, di) = auxIdentity(q, apiKey) ?: return text(403, "x-api-key does not match ck")
        val wanted = data.arr("logRequests").orEmpty().map { it.jsonObject }.any { r ->
            r.str("clientKey").equals(ck, ignoreCase = true) && r.str("deviceId").let { it == "*" || it == di } &&
                (r.str("userId") == null || r.str("userId") == q["ui"])
        }
        val served = synchronized(lock) { "$ck|$di" in logsServed }
        return if (wanted && !served) text(200, "send logs") else text(204, "")
    }

    private fun sendLogs(q: Map<String, String>, apiKey: String?, bytes: ByteArray): Reply {
        val (ck, di) = auxIdentity(q, apiKey) ?: return text(403, "x-api-key does not match ck")
        if (bytes.isEmpty()) return text(400, "empty log upload")
        synchronized(lock) { logs.getOrPut("$ck|$di") { mutableListOf() } += bytes.size; logsServed += "$ck|$di" }
        return text(200, "stored ${bytes.size} bytes of logs for device $di")
    }

    private fun auxIdentity(q: Map<String, String>, apiKey: String?): Pair<String, String>? {
        val ck = q["ck"] ?: return null
        val client = byApiKey[ck.lowercase()] ?: return null
        if (apiKey == null || byApiKey[apiKey.lowercase()] !== client) return null
        return client.key to (q["di"] ?: return null)
    }

    private fun clientAreas(c: Client): List<Area> = c.brands.values.flatten().distinct().mapNotNull { areas[it] }
    private fun brandAreas(c: Client, brand: String?): List<Area> =
        if (brand.isNullOrBlank()) clientAreas(c)
        else c.brands.entries.firstOrNull { it.key.equals(brand, ignoreCase = true) }?.value.orEmpty().mapNotNull { areas[it] }

    private fun debug(message: String) = buildJsonObject { put("backendVersion", version); put("message", message) }
    private fun json(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
        Reply(status, body.toString().toByteArray(), "application/json", headers)
    private fun text(status: Int, body: String) = Reply(status, body.toByteArray(), "text/plain; charset=utf-8")

    private fun hash(key: String): String = MessageDigest.getInstance("SHA-1")
        .digest("${data.str("keyHashSalt") ?: ""}${key.lowercase()}".toByteArray()).joinToString("") { "%02x".format(it) }
    private fun hmac(text: String): ByteArray = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(text.toByteArray()) }
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun jwt(claims: JsonObject): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return head + "." + b64(hmac(head))
    }

    companion object {
        const val DEFAULT_DATA = "stubs/backend/backend-data.json"

        private fun loadData(path: String?): JsonObject {
            val text = (path ?: System.getProperty("backend.data"))?.let { File(it).readText() }
                ?: File(DEFAULT_DATA).takeIf { it.isFile }?.readText()
                ?: BackendStandIn::class.java.getResourceAsStream("/backend/backend-data.json")?.use { it.readBytes().decodeToString() }
                ?: throw IllegalStateException("backend-data.json not found (give its path, or run from the project folder)")
            return Json.parseToJsonElement(text).jsonObject
        }
        private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
    }
}

private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
private fun JsonObject.dbl(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
private fun JsonObject.arr(k: String): JsonArray? = this[k] as? JsonArray

/** Standalone start: `main <port> [data file]`; runs until the process is stopped. */
fun main(args: Array<String>) {
    val standIn = BackendStandIn(port = args.getOrNull(0)?.toInt() ?: 8080, dataPath = args.getOrNull(1))
    val port = standIn.start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Backend stand-in listening on http://127.0.0.1:$port (routing: http://127.0.0.1:$port/api/v1/clients/<key>)")
}
