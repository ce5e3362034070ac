package fenvera.pun.config

import fenvera.pun.utils.PunLogger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.loader.api.FabricLoader

/**
 * Manages the mod's configuration with persistence to JSON
 */
@Environment(EnvType.CLIENT)
object ConfigManager {
    private val logger = PunLogger("PUN - ConfigManager")

    private val configDir = FabricLoader.getInstance().configDir.resolve("PartyUnNoobifier")
    private val configFile: Path = configDir.resolve("config.json")

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    var config: ConfigData = ConfigData()
        private set

    /**
     * Loads the config from JSON file
     */
    fun loadConfig() {
        try {
            // Ensure directory exists
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir)
                logger.info("Created config directory: $configDir")
            }

            if (Files.exists(configFile)) {
                val jsonContent = Files.readString(configFile)
                // Any one of throwers, throwerNames or reasons marks the file as legacy;
                // unparseable text counts as not legacy and then fails in decodeFromString.
                val needsMigration = checkLegacyFormat(jsonContent)

                if (needsMigration) {
                    logger.infoIf("Detected legacy format, migrating...")
                    config = migrateLegacyConfig(jsonContent)
                    saveConfig() // Save in new format
                    logger.infoIf("Migration complete")
                } else {
                    // ignoreUnknownKeys lets files with extra or removed keys still decode.
                    config = json.decodeFromString<ConfigData>(jsonContent)
                    logger.infoIf("Config loaded from $configFile")

                    // Clean up obsolete keys by rewriting the file
                    if (hasObsoleteKeys(jsonContent)) {
                        logger.infoIf("Cleaning up obsolete config keys...")
                        // Re-encoding from ConfigData writes back only the keys it serializes; the
                        // file is rewritten only when a listed obsolete key is present.
                        saveConfig()
                    }
                }
            } else {
                saveConfig()
                logger.info("Created default config at $configFile")
            }
        } catch (e: Exception) {
            logger.error("Failed to load config", e)
            // On any failure defaults are used in memory and the file is left as it was.
            config = ConfigData()
        }
    }

    private val obsoleteKeys = setOf("secretsTrackerEnabled")

    /**
     * Checks if the config file contains keys that no longer exist in the data class
     */
    private fun hasObsoleteKeys(jsonContent: String): Boolean {
        return try {
            val jsonElement = json.parseToJsonElement(jsonContent).jsonObject
            obsoleteKeys.any { it in jsonElement.keys }
        } catch (e: Exception) {
            // Unparseable content is reported as having no obsolete keys, so no rewrite is
            // attempted.
            false
        }
    }

    /**
     * Checks if the config file is in the old legacy format
     */
    private fun checkLegacyFormat(jsonContent: String): Boolean {
        return try {
            val jsonElement = json.parseToJsonElement(jsonContent).jsonObject
            jsonElement.containsKey("throwers") || jsonElement.containsKey("throwerNames") || jsonElement.containsKey("reasons")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Migrates config from legacy format (separate throwers/reasons lists) to new format
     */
    private fun migrateLegacyConfig(jsonContent: String): ConfigData {
        val jsonElement = json.parseToJsonElement(jsonContent).jsonObject
        // The same text is decoded as ConfigData, with the legacy keys ignored as unknown.
        val newConfig = json.decodeFromString<ConfigData>(jsonContent)

        // Extract legacy data
        val throwers = jsonElement["throwers"]?.jsonArray
        val throwerNames = jsonElement["throwerNames"]?.jsonArray
        val reasons = jsonElement["reasons"]?.jsonArray

        // Blacklist entries are moved only when all three lists are present; otherwise only the
        // other settings carry over.
        if (throwers != null && throwerNames != null && reasons != null) {
            // Migrate to BlacklistManager
            val size = minOf(throwers.size, throwerNames.size, reasons.size)
            var migratedCount = 0

            for (i in 0 until size) {
                try {
                    // UUID and username are lowercased, so keys from this path are lower case.
                    val uuid = throwers[i].jsonPrimitive.content.lowercase()
                    val username = throwerNames[i].jsonPrimitive.content.lowercase()
                    val reason = reasons[i].jsonPrimitive.content

                    // Only migrate if not already in blacklist
                    if (!BlacklistManager.playersInfo.containsKey(username)) {
                        BlacklistManager.playersInfo[username] = PlayerInfo(uuid, reason)
                        migratedCount++
                    }
                } catch (e: Exception) {
                    // A bad entry is skipped without stopping the rest.
                    logger.warn("Failed to migrate entry at index $i", e)
                }
            }

            // blacklist.json is rewritten only when at least one entry was added. A failed write
            // ends in loadConfig's catch, so config.json keeps its legacy lists.
            if (migratedCount > 0) {
                check(BlacklistManager.save()) { "Failed to save migrated throwers" }
            }
            logger.infoIf("Migrated $migratedCount throwers from legacy format")
        }

        return newConfig
    }

    /**
     * Saves the config to JSON file
     */
    fun saveConfig() {
        try {
            val jsonContent = json.encodeToString(config)
            Files.writeString(configFile, jsonContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            logger.debugIf("Config saved to $configFile")
        } catch (e: Exception) {
            logger.error("Failed to save config", e)
        }
    }

    /**
     * Reloads the config from disk
     */
    fun reload() {
        // Replaces config with what is on disk; if config.json is missing, the in-memory config is
        // written out instead of reset.
        loadConfig()
    }
}
