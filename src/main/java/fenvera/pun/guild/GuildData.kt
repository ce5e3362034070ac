/*
 * Keeps the guild name in a plain field beside a lazily loaded member map, and only load fills
 * that field from the file. The load runs on the first touch of members, so every method reaches
 * members before it writes guildName. Written the other way round, the load would replace the new
 * name with the stored one. Each change writes the name and the sorted members together as one
 * Stored record.
 */
package fenvera.pun.guild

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
 * The guild's name and members, kept by lower-case name and saved to guild.json; read from disk on
 * first use, so a sync from an earlier session still counts.
 */
@Environment(EnvType.CLIENT)
object GuildData {
    private val logger = PunLogger("PUN - GuildData")
    private val file: Path = FabricLoader.getInstance().configDir.resolve("PartyUnNoobifier").resolve("guild.json")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable
    private data class Stored(val guildName: String? = null, val members: List<GuildMember> = emptyList())

    /**
     * Stays null until the member map has been loaded, even when the file holds a name.
     */
    @Volatile private var guildName: String? = null
    private val members: ConcurrentHashMap<String, GuildMember> by lazy { load() }

    private fun load(): ConcurrentHashMap<String, GuildMember> {
        val map = ConcurrentHashMap<String, GuildMember>()
        try {
            if (Files.exists(file)) {
                val stored = json.decodeFromString<Stored>(Files.readString(file))
                guildName = stored.guildName
                // Duplicates that differ only in case keep the later entry.
                stored.members.forEach { map[it.username.lowercase()] = it }
                logger.infoIf("Guild data loaded: ${map.size} members of $guildName")
            }
        } catch (e: Exception) {
            logger.error("Failed to load guild data", e)
        }
        return map
    }

    @Synchronized
    private fun save() {
        try {
            Files.createDirectories(file.parent)
            val content = json.encodeToString(Stored(guildName, members.values.sortedBy { it.username.lowercase() }))
            Files.writeString(file, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            logger.debugIf("Guild data saved (${members.size} members)")
        } catch (e: Exception) {
            logger.error("Failed to save guild data", e)
        }
    }

    fun isMember(name: String): Boolean = members.containsKey(name.lowercase())

    fun getGuildName(): String? {
        members // loads the file first
        return guildName
    }

    fun getMemberCount(): Int = members.size

    fun clear() {
        members.clear()
        guildName = null
        // Saving the emptied state means a restart also begins with no guild.
        save()
    }

    fun addMemberIfAbsent(name: String) {
        if (members.putIfAbsent(name.lowercase(), GuildMember(name)) == null) save()
    }

    /**
     * Same as addMemberIfAbsent, so an existing member keeps its stored spelling.
     */
    fun addMember(name: String) = addMemberIfAbsent(name)

    fun removeMember(name: String) {
        if (members.remove(name.lowercase()) != null) save()
    }

    fun setMembers(guildName: String, members: List<GuildMember>) {
        this.members.clear()
        // this. is needed because the parameters shadow the fields; a member list with case-only
        // duplicates keeps the later one.
        members.forEach { this.members[it.username.lowercase()] = it }
        this.guildName = guildName
        save()
    }
}
