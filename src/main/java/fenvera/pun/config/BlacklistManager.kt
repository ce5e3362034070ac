package fenvera.pun.config

import fenvera.pun.utils.PunLogger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.loader.api.FabricLoader

/**
 * Manages the blacklist with persistence to blacklist.json
 */
@Environment(EnvType.CLIENT)
object BlacklistManager {
    private val logger = PunLogger("PUN - BlacklistManager")

    private val configDir = FabricLoader.getInstance().configDir.resolve("PartyUnNoobifier")
    private val blacklistFile: Path = configDir.resolve("blacklist.json")
    private val configFile: Path = configDir.resolve("config.json")

    /**
     * Unknown keys are skipped on decode, and default values are always written, so every field
     * appears in the saved file.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The blacklist: MutableMap<Username, PlayerInfo>
     * Key: Player username
     * Value: PlayerInfo for that player
     */
    var playersInfo: MutableMap<String, PlayerInfo> = mutableMapOf()
        private set

    /**
     * Loads the blacklist from blacklist.json
     */
    fun load() {
        try {
            // Ensure directory exists
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir)
            }

            if (Files.exists(blacklistFile)) {
                val content = Files.readString(blacklistFile)
                // Replaces the whole map with the file's contents; usernames are used exactly as
                // stored.
                playersInfo = json.decodeFromString<MutableMap<String, PlayerInfo>>(content)
                logger.infoIf("Blacklist loaded: ${playersInfo.size} entries")
            } else {
                // File doesn't exist: migrate from config.json if it has data, otherwise start empty
                migrateFromConfig()
                // Runs even when nothing was migrated, so blacklist.json exists afterwards and
                // later loads never reach the migration again.
                save()
                logger.info("Blacklist file initialized (${playersInfo.size} entries)")
            }
        } catch (e: Exception) {
            logger.error("Failed to load blacklist", e)
            // Any read or parse failure leaves an empty blacklist in memory. The unreadable file is
            // kept as blacklist.json.bak, since the next save() replaces blacklist.json.
            runCatching { Files.copy(blacklistFile, configDir.resolve("blacklist.json.bak"), StandardCopyOption.REPLACE_EXISTING) }
            playersInfo = mutableMapOf()
        }
    }

    /**
     * Saves the blacklist to blacklist.json; false when the file could not be written
     */
    fun save(): Boolean {
        try {
            val content = json.encodeToString(
                MapSerializer(String.serializer(), PlayerInfo.serializer()),
                playersInfo
            )
            // CREATE with TRUNCATE_EXISTING replaces the whole file, so a shorter map leaves no
            // old bytes behind.
            Files.writeString(
                blacklistFile,
                content,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING
            )
            logger.debugIf("Blacklist saved (${playersInfo.size} entries)")
            return true
        } catch (e: Exception) {
            logger.error("Failed to save blacklist", e)
            return false
        }
    }

    /**
     * One-time migration: reads playersInfo from config.json and copies it to blacklist.json.
     * Removes the field from config.json afterwards.
     */
    private fun migrateFromConfig() {
        if (!Files.exists(configFile)) {
            logger.infoIf("No config.json found, starting with empty blacklist")
            return
        }

        try {
            val configContent = Files.readString(configFile)
            val configJson = json.parseToJsonElement(configContent).jsonObject

            if (!configJson.containsKey("playersInfo")) {
                logger.infoIf("No playersInfo in config.json, nothing to migrate")
                return
            }

            // A playersInfo value that is not a JSON object throws here and ends in the outer
            // catch.
            val playersInfoJson = configJson["playersInfo"]?.jsonObject ?: return
            if (playersInfoJson.isEmpty()) {
                logger.infoIf("playersInfo in config.json is empty, nothing to migrate")
                return
            }

            playersInfoJson.forEach { (username, playerObj) ->
                try {
                    val obj = playerObj.jsonObject
                    // Entries without a uuid are skipped; a missing kickReason gets the default
                    // text.
                    val uuid = obj["uuid"]?.jsonPrimitive?.content ?: return@forEach
                    val kickReason = obj["kickReason"]?.jsonPrimitive?.content ?: "No reason given !"
                    // Usernames keep their original case on this path.
                    playersInfo[username] = PlayerInfo(uuid, kickReason)
                } catch (e: Exception) {
                    logger.warn("Failed to migrate entry for $username: ${e.message}")
                }
            }

            // Counts the whole map, which includes any entries already present before migration.
            logger.info("Migrated ${playersInfo.size} blacklist entries from config.json")

            // Save migrated data to blacklist.json; when that fails, config.json keeps playersInfo
            if (!save()) return

            // Remove playersInfo from config.json
            val cleanedConfig = JsonObject(configJson.filterKeys { it != "playersInfo" })
            // blacklist.json is written before playersInfo is stripped, so a failure while
            // rewriting config.json leaves the data in both files rather than in neither.
            val cleanedContent = json.encodeToString(JsonElement.serializer(), cleanedConfig)
            Files.writeString(
                configFile,
                cleanedContent,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING
            )
            logger.info("Removed playersInfo from config.json")
        } catch (e: Exception) {
            // Entries copied before the failure stay in memory.
            logger.error("Migration from config.json failed — blacklist data may be in both files", e)
        }
    }
}
