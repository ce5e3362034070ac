/*
 * Holds friends in a concurrent map keyed by the lower-cased name, while each Friend keeps the
 * spelling it was stored with. Lookups therefore ignore case, but the file shows names as given.
 * Each change that alters the map rewrites the whole file. A missing or unreadable file leaves an
 * empty map, which the next save writes over.
 */
package fenvera.pun.friends

import fenvera.pun.utils.PunLogger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.loader.api.FabricLoader

/**
 * The friend list, kept by lower-case name and saved to friends.json; read from disk on first use.
 */
@Environment(EnvType.CLIENT)
object FriendsData {
    private val logger = PunLogger("PUN - FriendsData")
    private val file: Path = FabricLoader.getInstance().configDir.resolve("PartyUnNoobifier").resolve("friends.json")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable
    data class Friend(val nickname: String, val bestFriend: Boolean = false)

    /**
     * The lazy delegate runs load once, on the first call of any public method.
     */
    private val friends: ConcurrentHashMap<String, Friend> by lazy { load() }

    private fun load(): ConcurrentHashMap<String, Friend> {
        val map = ConcurrentHashMap<String, Friend>()
        try {
            if (Files.exists(file)) {
                // Names that differ only in case collapse into one key, and the later entry wins.
                json.decodeFromString<List<Friend>>(Files.readString(file)).forEach { map[it.nickname.lowercase()] = it }
                logger.infoIf("Friends loaded: ${map.size} entries")
            }
        } catch (e: Exception) {
            logger.error("Failed to load friends", e)
        }
        return map
    }

    @Synchronized
    private fun save() {
        try {
            Files.createDirectories(file.parent)
            // Sorting keeps the file order stable between saves.
            val content = json.encodeToString(friends.values.sortedBy { it.nickname.lowercase() })
            Files.writeString(file, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            logger.debugIf("Friends saved (${friends.size} entries)")
        } catch (e: Exception) {
            logger.error("Failed to save friends", e)
        }
    }

    fun isFriend(name: String): Boolean = friends.containsKey(name.lowercase())

    /** Adds or updates the entry, keeping the spelling given. */
    fun updateFriend(name: String, bestFriend: Boolean) {
        val friend = Friend(name, bestFriend)
        // Friend is a data class, so a save happens only if the spelling or the flag changed;
        // updateFriend("Bob", false) over a stored Friend("bob", false) saves the new spelling.
        if (friends.put(name.lowercase(), friend) != friend) save()
    }

    fun addIfAbsent(name: String) {
        if (friends.putIfAbsent(name.lowercase(), Friend(name)) == null) save()
    }

    fun addFriend(name: String) {
        logger.infoIf("Friend added: $name")
        // Goes through updateFriend with false, so re-adding a best friend clears that flag.
        updateFriend(name, false)
    }

    fun removeFriend(name: String) {
        if (friends.remove(name.lowercase()) != null) {
            logger.infoIf("Friend removed: $name")
            save()
        }
    }

    fun removeFriends(predicate: (Friend) -> Boolean) {
        if (friends.values.removeIf(predicate)) save()
    }
}
