/*
 * Each party chat line passes, in this order, the enable switches, the pattern on the
 * colour-stripped text, echo suppression, the '!' prefix, the sender blacklist, the optional
 * whitelist and the leader rule before PartyCommands runs it. pendingHelpMessages is filled by
 * registerPendingHelpMessage and drained here.
 */
package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import fenvera.pun.friends.FriendsData
import fenvera.pun.utils.PunLogger
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310

/**
 * Reads "!command args" lines from party chat and hands them to PartyCommands.
 */
@Environment(EnvType.CLIENT)
object PartyCommandListener {
    private val logger = PunLogger("PUN - PartyCommandListener")
    /**
     * Matches "Party > [X] abc: !warp now" with or without the bracketed rank, giving sender "abc"
     * and text "!warp now".
     */
    private val PARTY_CHAT = Regex("^Party > (?:\\[[^]]+] )?([A-Za-z0-9_]+): (.*)$")

    /** Help texts the mod sent to party chat; their echo must not be read as a command. */
    private val pendingHelpMessages = mutableListOf<String>()

    fun registerPendingHelpMessage(message: String) {
        pendingHelpMessages.add(message)
    }

    fun onChatMessage(message: class_2561) {
        val config = ConfigManager.config
        if (!config.isEnabled || !config.partyCommandsEnabled) return
        val match = PARTY_CHAT.find(message.string.replace(Regex("§[0-9a-fk-or]"), "").trim()) ?: return
        val sender = match.groupValues[1]
        val text = match.groupValues[2].trim()

        // The echo may carry a "PUN > " lead, so a pending text also matches at the end of the line.
        val echoed = pendingHelpMessages.firstOrNull { text.endsWith(it) }
        if (echoed != null) {
            // Only one copy is removed, so each registered text absorbs one echo.
            pendingHelpMessages.remove(echoed)
            return
        }
        if (!text.startsWith("!")) return

        // "!Kick abc def" gives command "kick" and args "abc def"; a bare "!" gives an empty
        // command and stops.
        val parts = text.substring(1).split(" ", limit = 2)
        val command = parts[0].lowercase()
        val args = parts.getOrElse(1) { "" }.trim()
        if (command.isEmpty()) return

        // Checked before the whitelist, so a blacklisted friend is still ignored.
        if (config.partyCommandBlacklist.any { it.equals(sender, ignoreCase = true) }) {
            logger.infoIf("Ignoring !$command from blacklisted $sender")
            return
        }
        if (config.partyCommandWhitelistOnly && !isTrusted(sender)) {
            logger.infoIf("Ignoring !$command from $sender (not a friend or whitelisted)")
            return
        }
        if (PartyCommands.requiresLeader(command) && !PartyListener.isPartyLeader()) {
            logger.infoIf("Ignoring !$command from $sender: not party leader")
            return
        }

        logger.infoIf("Party command !$command from $sender (args: '$args')")
        PartyCommands.handleCommand(command, args, sender)
    }

    /**
     * Also true for the player's own name read from class_310; a null there matches no sender.
     */
    private fun isTrusted(sender: String): Boolean =
        FriendsData.isFriend(sender) ||
            ConfigManager.config.partyCommandWhitelist.any { it.equals(sender, ignoreCase = true) } ||
            sender.equals(class_310.method_1551().field_1724?.method_5477()?.string, ignoreCase = true)
}
