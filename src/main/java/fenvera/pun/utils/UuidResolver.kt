/*
 * Looks players up over HTTP by name or UUID and decodes the JSON reply into AshconResponse,
 * turning every failure into null instead of an exception. lookup does the blocking request on the
 * IO dispatcher, and resolveUsername keeps only the uuid of its result.
 */
package fenvera.pun.utils

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * Player lookups through the Ashcon service, by name or by UUID.
 */
@Environment(EnvType.CLIENT)
object UuidResolver {
    private val logger = PunLogger("PUN - UuidResolver")
    private val httpClient = HttpClient.newHttpClient()
    /**
     * Keys in the reply that AshconResponse lacks are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun resolveUsername(username: String): String? = lookup(username)?.uuid

    /**
     * The player's UUID and current name, or null when unknown or unreachable.
     */
    suspend fun lookup(nameOrUuid: String): AshconResponse? = withContext(Dispatchers.IO) {
        try {
            // The argument is URL-encoded so reserved characters in it cannot change the path; the
            // request gives up after 5 seconds.
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://api.ashcon.app/mojang/v2/user/" + URLEncoder.encode(nameOrUuid, Charsets.UTF_8)))
                .timeout(Duration.ofSeconds(5))
                .GET()
                .header("User-Agent", APIData.USER_AGENT)
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) {
                logger.infoIf("Lookup of $nameOrUuid failed: HTTP ${response.statusCode()}")
                return@withContext null
            }
            json.decodeFromString<AshconResponse>(response.body())
        } catch (e: Exception) {
            // Timeouts, network errors and bodies that don't decode all end here, so callers get
            // the same null as for a non-200 reply.
            logger.warn("Lookup of $nameOrUuid failed: ${e.message}")
            null
        }
    }
}
