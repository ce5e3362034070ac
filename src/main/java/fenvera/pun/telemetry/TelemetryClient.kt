/*
 * Talks to a telemetry HTTP service using the bearer token from AuthManager.validJwt. It can post
 * a heartbeat with the mod version, list online users, or ask whether the current user is an
 * admin. Each call reads the token first and, when it is null, returns its failure value (false or
 * null) without sending anything. All requests go through one shared HttpClient with a blocking
 * send, so every method holds its calling thread until the response arrives. Exceptions are
 * caught, logged and turned into the same failure value as a non-200 status.
 */
package fenvera.pun.telemetry

import fenvera.pun.auth.AuthManager
import fenvera.pun.utils.APIData
import fenvera.pun.utils.PunLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

@Environment(EnvType.CLIENT)
object TelemetryClient {
    private val logger = PunLogger("PUN - TelemetryClient")
    private val httpClient = HttpClient.newHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    data class OnlineUser(val username: String, val modVersion: String)
    /**
     * count is read from the server's count field, not from users.size, so the two can disagree.
     */
    data class OnlineUsersResult(val count: Int, val users: List<OnlineUser>)

    /**
     * Sends a heartbeat to the telemetry server.
     * Returns true if the heartbeat was successful.
     */
    fun sendHeartbeat(modVersion: String): Boolean {
        val jwt = AuthManager.validJwt
        if (jwt == null) {
            logger.debugIf("Skipping heartbeat: no valid JWT")
            return false
        }

        try {
            // Building the body as a JsonObject quotes and escapes modVersion, giving
            // {"modVersion":"..."}.
            val body = JsonObject(mapOf("modVersion" to JsonPrimitive(modVersion))).toString()

            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://telemetry-api.example/heartbeat"))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $jwt")
                .header("User-Agent", APIData.USER_AGENT)
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            // Only exactly 200 counts as success, so another 2xx status such as 204 is logged as a
            // failure and returns false.
            return if (response.statusCode() == 200) {
                logger.debugIf("Heartbeat sent successfully")
                true
            } else {
                logger.warn("Heartbeat failed with status ${response.statusCode()}: ${response.body()}")
                false
            }
        } catch (e: Exception) {
            logger.error("Failed to send heartbeat", e)
            return false
        }
    }

    fun fetchOnlineUsers(): OnlineUsersResult? {
        val jwt = AuthManager.validJwt
        if (jwt == null) {
            logger.warn("Cannot fetch online users: no valid JWT")
            return null
        }

        try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://telemetry-api.example/online-users"))
                .GET()
                .header("Authorization", "Bearer $jwt")
                .header("User-Agent", APIData.USER_AGENT)
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            if (response.statusCode() != 200) {
                logger.warn("Online users request failed with status ${response.statusCode()}")
                return null
            }

            val root = json.parseToJsonElement(response.body()).jsonObject
            // A missing count becomes 0, but a count that is present and not an integer makes .int
            // throw, which the catch turns into null.
            val count = root["count"]?.jsonPrimitive?.int ?: 0
            // Without a users array the result is (0, empty) regardless of count; for example,
            // {"count":5} yields count 0.
            val usersArray = root["users"]?.jsonArray ?: return OnlineUsersResult(0, emptyList())

            // Each element must be an object or jsonObject throws and the whole fetch returns
            // null; a missing username or modVersion becomes "???" or "?".
            val users = usersArray.map { element ->
                val obj = element.jsonObject
                OnlineUser(
                    username = obj["username"]?.jsonPrimitive?.content ?: "???",
                    modVersion = obj["modVersion"]?.jsonPrimitive?.content ?: "?"
                )
            }

            return OnlineUsersResult(count, users)
        } catch (e: Exception) {
            logger.error("Failed to fetch online users", e)
            return null
        }
    }

    fun checkAdminStatus(): Boolean {
        // Unlike the other two calls, a missing token returns false here without logging anything.
        val jwt = AuthManager.validJwt ?: return false

        try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://telemetry-api.example/is-admin"))
                .GET()
                .header("Authorization", "Bearer $jwt")
                .header("User-Agent", APIData.USER_AGENT)
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            if (response.statusCode() != 200) {
                return false
            }

            val root = json.parseToJsonElement(response.body()).jsonObject
            // Only the exact text true or false parses, so "TRUE", the number 1, a JSON null or a
            // missing key all yield false.
            return root["admin"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        } catch (e: Exception) {
            logger.error("Failed to check privileges", e)
            return false
        }
    }
}
