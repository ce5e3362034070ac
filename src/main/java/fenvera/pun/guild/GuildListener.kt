/*
 * Tracks guild membership from chat text. Each incoming message has its § formatting codes
 * stripped, then it is checked against the join, leave, kick and online/offline patterns, which
 * update GuildData directly. While an automatic sync is active, the message is also parsed as part
 * of the reply to a "g list" command. requestGuildListSync arms the parse flags, sends that
 * command and starts a ten-second timeout. Member lines feed foundMembers until a Total Members
 * line or the timeout commits them through finalizeGuildListSync. All parse state lives in this
 * object, and resetListParsing clears it; finalize, the timeout and cleanup each call it.
 */
package fenvera.pun.guild

import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310

@Environment(EnvType.CLIENT)
object GuildListener {

    private val logger = PunLogger("PUN - GuildListener")
    private val client get() = class_310.method_1551()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later syncs can
     * still launch until cleanup cancels it.
     */
    private val listenerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val MEMBER_JOINED = Regex(
        """(?:\[.+?] )?([a-zA-Z0-9_]+) joined the guild!""",
        RegexOption.IGNORE_CASE
    )

    private val MEMBER_LEFT = Regex(
        """(?:\[.+?] )?([a-zA-Z0-9_]+) left the guild!""",
        RegexOption.IGNORE_CASE
    )

    private val MEMBER_KICKED = Regex(
        """(?:\[.+?] )?([a-zA-Z0-9_]+) was kicked from the guild""",
        RegexOption.IGNORE_CASE
    )

    private val GUILD_ONLINE = Regex(
        """Guild > ([a-zA-Z0-9_]+) (joined|left)\.""",
        RegexOption.IGNORE_CASE
    )

    private val GUILD_NAME = Regex("""Guild Name: (.+)""", RegexOption.IGNORE_CASE)
    private val TOTAL_MEMBERS = Regex("""Total Members: (\d+)""", RegexOption.IGNORE_CASE)
    private val ONLINE_MEMBERS = Regex("""Online Members: (\d+)""", RegexOption.IGNORE_CASE)
    private val MEMBER_ENTRY = Regex(
        """(?:\[.+?\] )?([a-zA-Z0-9_]+) ●""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Both flags must be true for list lines to be parsed; requestGuildListSync sets them together
     * and resetListParsing clears them together.
     */
    private var isParsingGuildList = false
    private var isAutoSync = false

    private var parsedGuildName: String? = null
    private val foundMembers = mutableSetOf<String>()

    /**
     * Once set, requestGuildListSync does nothing until forceResync clears it.
     */
    private var initialSyncDone = false
    private var expectingGuildData = false

    /**
     * Returns false for lines taken as part of the guild list during an auto sync, and true for
     * everything else, including member-change lines.
     */
    fun onChatMessage(message: class_2561): Boolean {
        // Removes each § plus one colour or format code, so "§aGuild > Steve joined." becomes
        // "Guild > Steve joined." before any pattern runs.
        val msg = message.string.replace(Regex("§[0-9a-fk-or]"), "")

        if (handleGuildMemberChange(msg)) return true

        if (isParsingGuildList && isAutoSync) {
            // Separator rows belong to the list, so they are absorbed without parsing.
            if (msg.contains("-----")) return false
            if (msg.trim().matches(Regex("^-+$"))) return false

            GUILD_NAME.find(msg)?.let { match ->
                parsedGuildName = match.groupValues[1]
                logger.debugIf("Parsed guild name: $parsedGuildName")
                return false
            }

            // A Total Members line ends the parse and commits whatever names were collected so
            // far.
            TOTAL_MEMBERS.find(msg)?.let {
                finalizeGuildListSync()
                return false
            }

            if (ONLINE_MEMBERS.find(msg) != null) return false

            // Rank header rows carry "--" and a rank title; skipping them keeps rank words out of
            // the member set.
            if (msg.contains("--") && (msg.contains("Guild Master") || msg.contains("Guide") ||
                        msg.contains("NoLife") || msg.contains("Farmeur") || msg.contains("Membre"))
            ) {
                return false
            }

            // The second test matches any line holding a word character, so nearly every non-blank
            // line reaches the entry parse; only names followed by the ● marker are taken.
            if (msg.contains("[") || msg.matches(Regex(".*[a-zA-Z0-9_]+.*"))) {
                // One line can hold several entries: "[VIP] Alex ● [MVP] Bob ●" yields Alex and
                // Bob, because the optional bracket prefix is consumed before each name.
                val members = MEMBER_ENTRY.findAll(msg).map { it.groupValues[1] }.toList()

                members.forEach { member ->
                    if (member.length >= 3 &&
                        !member.equals("Guild", ignoreCase = true) &&
                        !member.equals("Name", ignoreCase = true) &&
                        !member.equals("Total", ignoreCase = true) &&
                        !member.equals("Members", ignoreCase = true) &&
                        !member.equals("Online", ignoreCase = true) &&
                        !member.equals("Master", ignoreCase = true) &&
                        !member.equals("Guide", ignoreCase = true) &&
                        !member.equals("VIP", ignoreCase = true) &&
                        !member.equals("MVP", ignoreCase = true) &&
                        !member.contains("--")
                    ) {
                        // foundMembers is a set, so a name seen twice is stored once; the
                        // comparison is case-sensitive.
                        foundMembers.add(member)
                        logger.debugIf("Parsed guild member: $member")
                    }
                }

                // A line with no ● entries falls through and returns true.
                if (members.isNotEmpty()) return false
            }
        }

        // A guild data line starts the list parse
        if ((expectingGuildData || msg.contains("Guild Name:")) && !isParsingGuildList && isAutoSync) {
            isParsingGuildList = true
        }

        return true
    }

    private fun handleGuildMemberChange(message: String): Boolean {
        // The online/offline form "Guild > Steve joined." is tested first and only adds the name
        // if it is absent, so a login never removes anyone.
        GUILD_ONLINE.find(message)?.let { match ->
            val player = match.groupValues[1]
            GuildData.addMemberIfAbsent(player)
            logger.debugIf("Guild member detected from online/offline: $player")
            return true
        }

        MEMBER_JOINED.find(message)?.let { m ->
            val name = m.groupValues[1]
            GuildData.addMember(name)
            logger.infoIf("Guild member joined: $name")
            return true
        }
        MEMBER_LEFT.find(message)?.let { m ->
            val name = m.groupValues[1]
            GuildData.removeMember(name)
            logger.infoIf("Guild member left: $name")
            return true
        }
        MEMBER_KICKED.find(message)?.let { m ->
            val name = m.groupValues[1]
            GuildData.removeMember(name)
            logger.infoIf("Guild member kicked: $name")
            return true
        }
        return false
    }

    fun requestGuildListSync() {
        if (initialSyncDone) { logger.debugIf("Guild list sync already done, skipping"); return }
        // Existing members count as a finished sync, which stops "g list" from being sent again.
        if (GuildData.getMemberCount() > 0) {
            logger.infoIf("Guild data already loaded (${GuildData.getMemberCount()} members), skipping sync")
            initialSyncDone = true
            return
        }

        logger.infoIf("Starting guild list sync...")
        isParsingGuildList = true
        isAutoSync = true
        expectingGuildData = true
        parsedGuildName = null
        foundMembers.clear()

        listenerScope.launch {
            client.execute { ChatUtils.command("g list", "Guild list sync") }
            // Runs on the IO dispatcher, so the wait does not block the client thread.
            delay(10_000)
            // Checked on the client thread, where the list lines are parsed.
            client.execute {
                if (isParsingGuildList) {
                    logger.warn("Guild list sync timed out")
                    if (foundMembers.isNotEmpty()) {
                        // On timeout, a partial list is still committed, while an empty one is
                        // discarded.
                        finalizeGuildListSync()
                    } else {
                        resetListParsing()
                    }
                }
            }
        }
    }

    private fun finalizeGuildListSync() {
        logger.infoIf("Guild list sync complete: ${foundMembers.size} members found")
        // The name falls back from the parsed line, to the stored guild name, to "Unknown".
        val guildName = parsedGuildName ?: GuildData.getGuildName() ?: "Unknown"
        val members = foundMembers.map { GuildMember(username = it) }
        GuildData.setMembers(guildName, members)
        resetListParsing()
        initialSyncDone = true
    }

    private fun resetListParsing() {
        isParsingGuildList = false
        isAutoSync = false
        expectingGuildData = false
        parsedGuildName = null
        foundMembers.clear()
    }

    fun forceResync() {
        // Clearing both the flag and GuildData defeats the two early returns in
        // requestGuildListSync, so the command is sent again.
        initialSyncDone = false
        GuildData.clear()
        requestGuildListSync()
    }

    fun cleanup() {
        // A cancelled scope starts no new coroutines, so sync requests made after this send no
        // command.
        listenerScope.cancel()
        resetListParsing()
        logger.infoIf("GuildListener cleanup complete")
    }
}
