/*
 * Merges blacklist entries from a JSON map of name to PlayerInfo into BlacklistManager.playersInfo
 * and reports the outcome as an ImportResult. The file is read and parsed in full before the
 * blacklist changes, and one save follows the merge.
 */
package fenvera.pun.manager

import fenvera.pun.config.BlacklistManager
import fenvera.pun.config.PlayerInfo
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.utils.PunLogger
import java.nio.file.Files
import kotlinx.serialization.json.Json
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.loader.api.FabricLoader

@Environment(EnvType.CLIENT)
sealed class ImportResult {
    /**
     * added and skipped always sum to the number of entries in the file.
     */
    data class Success(val added: Int, val skipped: Int, val names: List<String>) : ImportResult()
    data class Error(val message: String) : ImportResult()
}

/**
 * Imports a file in blacklist.json's format; a relative path is taken from the mod's config folder.
 */
@Environment(EnvType.CLIENT)
object DataImporter {
    private val logger = PunLogger("PUN - DataImporter")
    private val json = Json { ignoreUnknownKeys = true }

    fun importFromJson(filePath: String): ImportResult {
        val path = FabricLoader.getInstance().configDir.resolve("PartyUnNoobifier").resolve(filePath)
        if (!Files.isRegularFile(path)) {
            return ImportResult.Error(TranslationManager.tr("chat.import.file_not_found", "file" to path))
        }
        // A file that fails to parse returns an Error before any entry is merged.
        val imported = try {
            json.decodeFromString<Map<String, PlayerInfo>>(Files.readString(path))
        } catch (e: Exception) {
            logger.warn("Could not read $path: ${e.message}")
            return ImportResult.Error(TranslationManager.tr("chat.import.invalid_file", "file" to path, "error" to (e.message ?: "unknown")))
        }
        val names = mutableListOf<String>()
        imported.forEach { (name, info) ->
            // Entries whose UUID is listed already (or came earlier in this file) are skipped.
            if (!ThrowerManager.isThrower(info.uuid)) {
                // An existing entry under the same name but with another UUID is replaced.
                BlacklistManager.playersInfo[name] = info
                names += name
            }
        }
        BlacklistManager.save()
        // A file of 5 entries with 2 known UUIDs gives Success(3, 2, …).
        return ImportResult.Success(names.size, imported.size - names.size, names)
    }
}
