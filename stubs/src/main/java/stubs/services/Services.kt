// Stands in for the web services the mod calls: the PUN API (pun-api.example), the ranks service, the
// telemetry API, Mojang's session server and the Ashcon API. One HTTPS server on the loopback address,
// port 443, answers each host (Host header) from the data files in stubs/data and what it was sent.
package stubs.services

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.*
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Services {
    private class Session(val uuid: String, val name: String)

    private var server: HttpsServer? = null
    private lateinit var players: List<JsonObject>
    private lateinit var ranks: JsonElement
    private lateinit var version: JsonObject
    private lateinit var admins: List<String>
    private val challenges = ConcurrentHashMap<String, Session>()
    private val tokens = ConcurrentHashMap<String, Session>()
    private val joins = ConcurrentHashMap<String, String>() // serverId to uuid
    private val heartbeats = ConcurrentHashMap<String, Pair<String, Long>>() // name to (modVersion, time)

    /** The version /version serves; tests may set it. */
    @JvmStatic @Volatile var latestVersion = ""

    @JvmStatic @Synchronized fun start() {
        if (server != null) return
        val dir = File(System.getProperty("stubs.data", "stubs/data"))
        fun read(name: String) = Json.parseToJsonElement(File(dir, "$name.json").readText())
        players = read("players").jsonArray.map { it.jsonObject }
        ranks = read("ranks")
        version = read("version").jsonObject
        admins = read("admins").jsonArray.map { it.jsonPrimitive.content }
        latestVersion = version.str("latestVersion")
        val pass = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.keystore", "target/tls/server.p12")).inputStream().use { store.load(it, pass) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/", ::handle)
            start()
        }
    }

    @JvmStatic fun main(args: Array<String>) {
        start()
        Thread.currentThread().join()
    }

    private fun handle(ex: HttpExchange) = ex.use {
        val (code, body) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            answer(
                ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':'), ex.requestMethod,
                ex.requestURI.rawPath, ex.requestURI.rawQuery, text.ifBlank { "{}" }, ex.requestHeaders.getFirst("Authorization")
            )
        } catch (e: Exception) {
            400 to JsonObject(mapOf("error" to JsonPrimitive(e.toString())))
        }
        val bytes = body?.toString()?.toByteArray()
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun answer(host: String, method: String, path: String, query: String?, text: String, auth: String?): Pair<Int, JsonElement?> {
        val body by lazy { Json.parseToJsonElement(text).jsonObject }
        val params = query.orEmpty().split('&').associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val route = "$method $host$path"
        return when {
            route == "POST pun-api.example/auth/request" -> {
                val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
                val jwt = UUID.randomUUID().toString()
                challenges[jwt] = Session(plain(body.str("uuid")), body.str("username"))
                ok("publicKey" to Base64.getEncoder().encodeToString(pair.public.encoded), "jwt" to jwt)
            }
            route == "POST pun-api.example/auth/verify" -> {
                val challenge = challenges[body.str("jwt")]
                val mojang = body["mojangResponse"].let { if (it is JsonPrimitive) Json.parseToJsonElement(it.content) else it }?.jsonObject
                if (challenge == null || mojang == null || plain(mojang.str("id")) != challenge.uuid) return 401 to null
                val token = UUID.randomUUID().toString()
                tokens[token] = Session(challenge.uuid, player(challenge.uuid)?.str("username") ?: challenge.name)
                ok("token" to token, "expiresAt" to System.currentTimeMillis() + 3_600_000)
            }
            route.startsWith("GET pun-api.example/stats/") -> player(path.substringAfterLast('/'))
                ?.let { 200 to JsonObject(mapOf("username" to it["username"]!!) + it["stats"]!!.jsonObject) } ?: (404 to null)
            route == "GET pun-api.example/version" -> 200 to JsonObject(version + ("latestVersion" to JsonPrimitive(latestVersion)))
            route == "GET ranks-service.example/ranks" -> 200 to ranks
            host == "telemetry-api.example" -> {
                val user = auth?.removePrefix("Bearer ")?.let { tokens[it] } ?: return 401 to null
                val now = System.currentTimeMillis()
                when (route) {
                    "POST telemetry-api.example/heartbeat" -> {
                        heartbeats[user.name] = body.str("modVersion") to now
                        ok("ok" to true)
                    }
                    "GET telemetry-api.example/online-users" -> {
                        val live = heartbeats.filterValues { now - it.second < 300_000 }
                        200 to JsonObject(mapOf("count" to JsonPrimitive(live.size), "users" to JsonArray(live.map { (name, v) ->
                            JsonObject(mapOf("username" to JsonPrimitive(name), "modVersion" to JsonPrimitive(v.first)))
                        })))
                    }
                    "GET telemetry-api.example/is-admin" -> ok("admin" to admins.any { it.equals(user.name, true) })
                    else -> 404 to null
                }
            }
            route == "POST sessionserver.mojang.com/session/minecraft/join" -> {
                // The accessToken in the body is never read: this stub answers 403 only when
                // selectedProfile matches no player by username or uuid, whereas Mojang's session
                // server checks the token and answers 403 when it is invalid.
                val profile = player(body.str("selectedProfile")) ?: return 403 to null
                joins[body.str("serverId")] = profile.str("uuid")
                204 to null
            }
            route == "GET sessionserver.mojang.com/session/minecraft/hasJoined" -> {
                val profile = joins[params["serverId"]]?.let(::player)
                // A match answers only id and name, while Mojang's hasJoined also returns the
                // profile's properties, such as textures.
                if (profile == null || !profile.str("username").equals(params["username"], true)) 204 to null
                else ok("id" to profile.str("uuid"), "name" to profile.str("username"))
            }
            route.startsWith("GET api.ashcon.app/mojang/v2/user/") -> player(path.substringAfterLast('/'))?.let {
                val u = it.str("uuid")
                // Only the dashed uuid and the username are returned, while the real Ashcon API
                // also gives other fields, such as username history and textures.
                ok("uuid" to "${u.take(8)}-${u.substring(8, 12)}-${u.substring(12, 16)}-${u.substring(16, 20)}-${u.substring(20)}", "username" to it.str("username"))
            } ?: (404 to null)
            else -> 404 to null
        }
    }

    private fun player(key: String): JsonObject? {
        val k = decode(key)
        return players.firstOrNull { it.str("username").equals(k, true) || it.str("uuid") == plain(k) }
    }

    private fun ok(vararg fields: Pair<String, Any>) = 200 to JsonObject(fields.associate { (k, v) ->
        k to when (v) { is Boolean -> JsonPrimitive(v); is Number -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
    })

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
    private fun plain(uuid: String) = uuid.replace("-", "").lowercase()
    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}
