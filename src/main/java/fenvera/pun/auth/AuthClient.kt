/*
 * Runs the login handshake against the mod's API in four steps whose outputs feed one another.
 * requestAuth yields a public key and JWT, and generateServerHash digests that key with a fresh
 * random secret. callMojangHasJoined sends the hash and username to the session server, and
 * verifyAuth returns the JWT plus the raw session-server reply in exchange for a token. The three
 * HTTP steps block the calling thread and share one HttpClient, and response JSON is read with a
 * parser that ignores unknown keys.
 */
package fenvera.pun.auth

import fenvera.pun.utils.APIData
import fenvera.pun.utils.PunLogger
import java.math.BigInteger
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * The HTTP steps of AuthManager's flow: challenge, Minecraft-style server hash, Mojang hasJoined,
 * verification. Each returns null (or a FailedToken) on failure.
 */
@Environment(EnvType.CLIENT)
object AuthClient {
    private val logger = PunLogger("PUN - AuthClient")
    private val httpClient = HttpClient.newHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    data class AuthRequest(val publicKeyB64: String, val jwt: String)
    data class SecretData(val serverHash: String)

    /**
     * Sends the map as a flat JSON object of string values; it does not catch, so network errors
     * reach the caller's try block.
     */
    private fun post(path: String, body: Map<String, String>): HttpResponse<String> {
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${APIData.API_ENDPOINT}$path"))
            .POST(HttpRequest.BodyPublishers.ofString(JsonObject(body.mapValues { JsonPrimitive(it.value) }).toString()))
            .header("Content-Type", "application/json")
            .header("User-Agent", APIData.USER_AGENT)
            .build()
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString())
    }

    fun requestAuth(uuid: String, username: String): AuthRequest? = try {
        val response = post("/auth/request", mapOf("uuid" to uuid, "username" to username))
        if (response.statusCode() != 200) {
            logger.warn("Auth request failed with status ${response.statusCode()}")
            null
        } else {
            val root = json.parseToJsonElement(response.body()).jsonObject
            // A missing publicKey or jwt field makes !! throw, which the catch below turns into
            // null.
            AuthRequest(root["publicKey"]!!.jsonPrimitive.content, root["jwt"]!!.jsonPrimitive.content)
        }
    } catch (e: Exception) {
        logger.error("Failed to request auth challenge", e)
        null
    }

    /** SHA-1 over the empty server id, a random 16-byte secret and the encoded key, as signed hex. */
    fun generateServerHash(publicKeyB64: String): SecretData? = try {
        // Bad Base64, or bytes that are not an X.509 RSA key, throw here and end in null.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)))
        // The secret is new on every call and is not returned, so two calls with the same key give
        // different hashes.
        val secret = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val digest = MessageDigest.getInstance("SHA-1").run {
            update("".toByteArray(Charsets.ISO_8859_1))
            update(secret)
            update(publicKey.encoded)
            digest()
        }
        // BigInteger reads the digest as two's complement, so a first byte of 0x80 or higher gives
        // a negative number with a leading minus sign, and leading zero nibbles are dropped.
        SecretData(BigInteger(digest).toString(16))
    } catch (e: Exception) {
        logger.error("Failed to generate server hash", e)
        null
    }

    fun callMojangHasJoined(username: String, serverHash: String): String? = try {
        val url = "https://sessionserver.mojang.com/session/minecraft/hasJoined?username=" +
            URLEncoder.encode(username, Charsets.UTF_8) + "&serverId=" + URLEncoder.encode(serverHash, Charsets.UTF_8)
        val request = HttpRequest.newBuilder().uri(URI.create(url)).header("User-Agent", APIData.USER_AGENT).GET().build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // A 200 with a blank body also counts as failure; otherwise the body is passed on unparsed
        // for verifyAuth.
        if (response.statusCode() == 200 && response.body().isNotBlank()) response.body() else {
            logger.warn("hasJoined answered ${response.statusCode()}")
            null
        }
    } catch (e: Exception) {
        logger.error("Failed to call Mojang hasJoined", e)
        null
    }

    fun verifyAuth(jwt: String, mojangResponse: String): AuthToken = try {
        val response = post("/auth/verify", mapOf("jwt" to jwt, "mojangResponse" to mojangResponse))
        if (response.statusCode() == 200) {
            val root = json.parseToJsonElement(response.body()).jsonObject
            // An expiresAt that is not a number throws and becomes a FailedToken carrying the
            // exception.
            AuthToken.ValidToken(root["token"]!!.jsonPrimitive.content, root["expiresAt"]!!.jsonPrimitive.long)
        } else {
            AuthToken.FailedToken("Verification failed with status ${response.statusCode()}")
        }
    } catch (e: Exception) {
        logger.error("Failed to verify auth", e)
        AuthToken.FailedToken("Verification error: ${e.message}", e)
    }
}
