package fenvera.pun.ranks

import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.APIData
import fenvera.pun.utils.GradientUtils
import fenvera.pun.utils.PunLogger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_5250

/**
 * Manages custom player ranks fetched from PUN API
 */
@Environment(EnvType.CLIENT)
object RanksManager {
    private val logger = PunLogger("PUN - RanksManager")

    private val httpClient = HttpClient.newHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    private var ranksData: RanksData? = null
    private var lastFetch = 0L
    private var lastFailedFetch = 0L
    private var consecutiveFailures = 0
    private const val CACHE_DURATION_MS = 5 * 60 * 1000 // 5 minutes

    // Failed-fetch backoff
    private const val BASE_BACKOFF_MS = 30_000L       // 30 seconds after first failure
    private const val MAX_BACKOFF_MS = 5 * 60 * 1000L // cap at 5 minutes

    // Default hover text
    private const val DEFAULT_HOVER_TEXT = "§7✹ Cosmetic by PUN"

    @Serializable
    @Environment(EnvType.CLIENT)
    data class RanksData(
        val ranks: Map<String, RankDefinition> = emptyMap(),
        val players: Map<String, String> = emptyMap()
    )

    @Serializable
    @Environment(EnvType.CLIENT)
    data class RankDefinition(
        val display: String? = null,              // Optional for colored_name type
        val colors: List<String> = emptyList(),   // Rank prefix colors
        val hasBrackets: Boolean = true,
        val type: String = "rank",                // "rank" or "colored_name"
        val nameColors: List<String>? = null,     // Colors for player's name
        val hoverText: String? = null             // Custom hover text (null = use DEFAULT_HOVER_TEXT)
    )

    /**
     * Initialize ranks system - fetch initial data
     */
    suspend fun initialize() {
        logger.infoIf("Initializing RanksManager...")
        fetchRanks()
    }

    /**
     * Fetch ranks data from PUN API
     */
    suspend fun fetchRanks(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Skip if cache is still fresh
            if (ranksData != null && System.currentTimeMillis() - lastFetch < CACHE_DURATION_MS) {
                return@withContext true
            }

            // Skip if we're still within the failed-fetch backoff window
            if (consecutiveFailures > 0) {
                // Doubles from 30 s per consecutive failure: 1 → 30 s, 2 → 60 s, 3 → 120 s, 4 →
                // 240 s. From 5 failures on, the shift stops at 4 (480 s) and the 5-minute cap
                // brings it to 300 s. Capping the shift keeps the multiplier from growing without
                // bound.
                val backoff = (BASE_BACKOFF_MS * (1L shl (consecutiveFailures - 1).coerceAtMost(4)))
                    .coerceAtMost(MAX_BACKOFF_MS)
                if (System.currentTimeMillis() - lastFailedFetch < backoff) {
                    // Inside the backoff window no request is made. Callers still get true if an
                    // older copy of the data is kept, even one past CACHE_DURATION_MS.
                    return@withContext ranksData != null
                }
            }

            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://ranks-service.example/ranks"))
                .GET()
                .header("User-Agent", APIData.USER_AGENT)
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            // Any status other than 200, including other 2xx codes, counts as a failure and
            // extends the backoff.
            if (response.statusCode() != 200) {
                logger.warn("Failed to fetch ranks: HTTP ${response.statusCode()}")
                onFetchFailed()
                return@withContext ranksData != null
            }

            // A malformed body throws here and is counted as a failure in the catch block. The
            // previous ranksData stays in place, because it is only replaced on a successful
            // decode.
            ranksData = json.decodeFromString<RanksData>(response.body())
            lastFetch = System.currentTimeMillis()
            // Clear failure count on successful fetch
            consecutiveFailures = 0

            logger.infoIf("Fetched ${ranksData?.players?.size ?: 0} player ranks")
            return@withContext true

        } catch (e: Exception) {
            logger.error("Error fetching ranks", e)
            onFetchFailed()
            return@withContext ranksData != null // Return true if we have cached data
        }
    }

    /**
     * Called when a ranks fetch fails. Records the failure and logs when the
     * next retry is allowed under the exponential backoff.
     */
    private fun onFetchFailed() {
        consecutiveFailures++
        lastFailedFetch = System.currentTimeMillis()
        // This must match the formula in fetchRanks. It runs after the increment, so it reports
        // the window just entered: the first failure logs 30 s.
        val nextRetrySecs = (BASE_BACKOFF_MS * (1L shl (consecutiveFailures - 1).coerceAtMost(4)))
            .coerceAtMost(MAX_BACKOFF_MS) / 1000
        logger.warn("Fetch failed (attempt $consecutiveFailures), next retry in ${nextRetrySecs}s")
    }

    /**
     * Get rank ID from username (not UUID)
     */
    fun getRankId(username: String): String? {
        val data = ranksData ?: return null
        // An exact match is tried first. The fallback scans every entry, so if several keys differ
        // only by case, the first in map iteration order wins.
        return data.players[username] ?: data.players.entries.find {
            it.key.equals(username, ignoreCase = true)
        }?.value
    }

    /**
     * Get rank definition from username
     */
    fun getRankDefinition(username: String): RankDefinition? {
        val rankId = getRankId(username) ?: return null
        return ranksData?.ranks?.get(rankId)
    }

    /**
     * Rank prefix and/or colored name for a player
     */
    @Environment(EnvType.CLIENT)
    data class PlayerComponent(
        val type: ComponentType,
        val rankPrefix: class_2561?,
        val coloredName: class_2561?,
        val originalUsername: String
    )

    @Environment(EnvType.CLIENT)
    enum class ComponentType {
        RANK_PREFIX,           // Rank prefix only
        COLORED_NAME,          // Colored name only
        RANK_AND_COLORED_NAME  // Colored name and rank prefix
    }

    /**
     * Get player rank component with hover tooltip
     */
    fun getPlayerComponent(username: String): PlayerComponent? {
        // The config switch is checked before the data, so disabling ranks hides them even when
        // data is loaded.
        if (!ConfigManager.config.customRanksEnabled) {
            return null
        }

        val rank = getRankDefinition(username) ?: return null

        // Handle colored_name type - replaces username with full colored text
        if (rank.type == "colored_name") {
            // colored_name ranks take their gradient from colors; nameColors is not read for this
            // type.
            if (rank.colors.isEmpty()) return null

            val coloredName = GradientUtils.applyGradient(username, rank.colors) as? class_5250
                ?: return null

            return PlayerComponent(
                type = ComponentType.COLORED_NAME,
                rankPrefix = null,
                coloredName = applyHoverEvent(coloredName, rank.hoverText),
                originalUsername = username
            )
        }

        // Standard rank type - build rank prefix
        val displayText = if (rank.hasBrackets) {
            "[${rank.display}] "
        } else {
            "${rank.display} "
        }

        // If the gradient result is not a class_5250, rankPrefix becomes null and the component
        // carries no prefix.
        val rankPrefix = if (rank.colors.isNotEmpty()) {
            GradientUtils.applyGradient(displayText, rank.colors) as? class_5250
        } else class_2561.method_43470(displayText)

        // Build colored name if nameColors are specified
        val coloredName = rank.nameColors?.takeIf { it.isNotEmpty() }?.let { nameColors ->
            GradientUtils.applyGradient(username, nameColors) as? class_5250
        }

        // The type is derived from what was built: a prefix always exists in this branch, and the
        // name colouring is optional.
        val type = if (coloredName != null) {
            ComponentType.RANK_AND_COLORED_NAME
        } else {
            ComponentType.RANK_PREFIX
        }

        return PlayerComponent(
            type = type,
            rankPrefix = rankPrefix?.let { applyHoverEvent(it, rank.hoverText) },
            coloredName = coloredName?.let { applyHoverEvent(it, rank.hoverText) },
            originalUsername = username
        )
    }

    /**
     * Apply hover event to text
     */
    private fun applyHoverEvent(text: class_5250, customHoverText: String?): class_5250 {
        // Use custom hover text or the default
        val hoverContent = customHoverText ?: DEFAULT_HOVER_TEXT
        val hoverEvent = class_2568.class_10613(class_2561.method_43470(hoverContent))
        return text.method_10862(text.method_10866().method_10949(hoverEvent))
    }

    /**
     * Check if player has a rank
     */
    fun hasRank(username: String): Boolean {
        return ConfigManager.config.customRanksEnabled && getRankId(username) != null
    }

    /**
     * Get all ranked player names
     */
    fun getAllPlayerNames(): Set<String> {
        // This is empty until a fetch has succeeded.
        return ranksData?.players?.keys ?: emptySet()
    }

    /**
     * Refresh ranks data
     */
    suspend fun refresh() {
        // Reset cache to force fetch
        lastFetch = 0L
        // Clearing lastFetch only bypasses the freshness check. If a failure backoff is active,
        // this call still returns without a request.
        fetchRanks()
    }

    /**
     * Find if any ranked player is mentioned in a message
     */
    fun findRankedPlayerInMessage(message: String): String? {
        val players = ranksData?.players ?: return null

        // Check each ranked player to see if they appear in the message
        for (username in players.keys) {
            // This returns the first key in map iteration order, not the earliest mention in the
            // message. Substring matching also hits names that appear inside longer words.
            if (message.contains(username, ignoreCase = true)) {
                return username
            }
        }

        return null
    }

    @Environment(EnvType.CLIENT)
    data class FoundPlayer(val username: String, val position: Int)

    /**
     * Find all ranked players mentioned in a message, in order of appearance
     */
    fun findAllRankedPlayersInMessage(message: String): List<FoundPlayer> {
        val players = ranksData?.players ?: return emptyList()
        val messageLower = message.lowercase()

        val found = mutableListOf<FoundPlayer>()

        for (username in players.keys) {
            // Only the first occurrence of each name is recorded, so a name appears at most once.
            // Overlapping names, such as one contained in another, are both reported.
            val index = messageLower.indexOf(username.lowercase())
            if (index >= 0) {
                found.add(FoundPlayer(username, index))
            }
        }

        // Sort by position in the message
        return found.sortedBy { it.position }
    }
}
