package fenvera.pun.partyfinder

import fenvera.pun.config.BlacklistManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.friends.FriendsData
import fenvera.pun.kicker.AutoKicker
import fenvera.pun.kicker.StatsKicker
import fenvera.pun.manager.ThrowerManager
import fenvera.pun.utils.GuildResolver
import fenvera.pun.utils.PunLogger
import fenvera.pun.utils.ThrottleHandler
import fenvera.pun.utils.UuidResolver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310

@Environment(EnvType.CLIENT)
object PartyFinderListener {
    private val logger = PunLogger("PUN - PartyFinderListener")

    private val client: class_310
        get() = class_310.method_1551()

    fun onChatMessage(message: class_2561) {
        if (!ConfigManager.config.isEnabled) { // Check master enable/disable switch
            logger.debugIf("Mod disabled, ignoring message")
            return
        }

        if (!ConfigManager.config.autoKickEnabled) { // Check auto-kick feature
            logger.debugIf("Auto-kick disabled, ignoring message")
            return
        }

        // Strips legacy § formatting codes so the plain-text substring checks and regexes below
        // match, e.g. "§aParty Finder > §7Bob" becomes "Party Finder > Bob".
        val msg = message.string.replace("§[0-9a-fk-or]".toRegex(), "") // Remove color codes

        // Party Finder throttle messages
        if (msg.contains("Woah slow down, you're doing that too fast!") ||
            msg.contains("Woah slow down") ||
            msg.contains("doing that too fast")) {
            // Throttle notices are handled before any join parsing, and like everything else here
            // they are ignored while either enable flag is off.
            ThrottleHandler.onThrottleDetected()
            return
        }

        // Debug: Log all Party Finder messages to see format
        if (msg.contains("Party Finder >")) {
            logger.infoIf("[DEBUG] Party Finder message: $msg")
        }

        // Dungeons: "Party Finder > [username] joined the dungeon group! ([class] Level [level])"
        if (msg.contains("joined the dungeon group!")) {
            // The dungeon check comes first. Kuudra joins need both "joined the group!" and
            // "Combat Level", so other messages with "joined the group!" are skipped.
            handleDungeonJoin(msg)
        }
        // Kuudra: "Party Finder > [username] joined the group! (Combat Level [level])"
        else if (msg.contains("joined the group!") && msg.contains("Combat Level")) {
            handleKuudraJoin(msg)
        }
    }

    // Coroutine scope for all async operations (API calls, etc.)
    // Uses SupervisorJob so child coroutines can fail independently
    // Uses IO dispatcher for network operations
    private val listenerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Regex patterns for chat messages
    // Dungeons: "Party Finder > [username] joined the dungeon group! ([class] Level [level])"
    private val DUNGEON_JOIN = Regex("""Party Finder > (.+) joined the dungeon group! \((.+) Level (\d+)\)""")

    // Kuudra: "Party Finder > [username] joined the group! (Combat Level [level])"
    private val KUUDRA_JOIN = Regex("""Party Finder > (.+) joined the group! \(Combat Level (\d+)\)""")

    private fun handleDungeonJoin(message: String) {
        // A message that doesn't fit the pattern is dropped without any kick.
        val match = DUNGEON_JOIN.find(message) ?: return
        val username = match.groupValues[1].trim()
        val playerClass = match.groupValues[2].trim()
        // The level is only logged. A value too large for Int, such as "99999999999", becomes 0.
        val level = match.groupValues[3].trim().toIntOrNull() ?: 0

        logger.infoIf("Detected dungeon join: $username ($playerClass Level $level)")

        // Launch coroutine in IO dispatcher for network operations
        listenerScope.launch {
            // Runs on the IO dispatcher, off the chat thread. Because of the SupervisorJob, one
            // failing lookup doesn't cancel the others.
            processPlayer(username, playerClass, isDungeon = true)
        }
    }

    private fun handleKuudraJoin(message: String) {
        val match = KUUDRA_JOIN.find(message) ?: return
        val username = match.groupValues[1].trim()
        val combatLevel = match.groupValues[2].trim().toIntOrNull() ?: 0

        logger.infoIf("Detected kuudra join: $username (Combat Level $combatLevel)")

        // Launch coroutine in IO dispatcher for network operations
        listenerScope.launch {
            processPlayer(username, null, isDungeon = false)
        }
    }

    /**
     * Check order matters. Friend and guild bypasses run before the blacklist, so with a bypass
     * on, a blacklisted friend or guild member is never kicked. Any early return leaves the player
     * in the party.
     */
    suspend fun processPlayer(username: String, playerClass: String?, isDungeon: Boolean) {
        // Checking the player against all filters

        logger.infoIf("[DEBUG] Processing player: $username, class: ${playerClass ?: "N/A"}, type: ${if (isDungeon) "Dungeon" else "Kuudra"}")

        // Check if it's yourself
        if (username == client.field_1724?.method_5477()?.string) {
            logger.debugIf("Ignoring self: $username")
            return
        }

        // Resolving username to UUID
        logger.infoIf("[DEBUG] Resolving UUID for $username...")
        val uuid = UuidResolver.resolveUsername(username)
        // An unresolved UUID ends processing, so the player skips every kick check.
        if (uuid == null) {
            logger.warn("Failed to resolve UUID for $username")
            return
        }
        logger.infoIf("[DEBUG] Resolved $username -> UUID: $uuid")

        // Check if the player is friended (bypass for auto-kicker)
        if (ConfigManager.config.friendBypassEnabled && FriendsData.isFriend(username)) {
            logger.infoIf("$username is a friend - bypassing all checks")
            return
        }

        // Check if the player is a guild member (bypass auto-kicker)
        if (ConfigManager.config.guildBypassEnabled && GuildResolver.isGuildMemberByName(username)) {
            logger.infoIf("$username is a guild member - bypassing all checks")
            return
        }

        // Check Thrower Blacklist (auto-kick)
        val isThrowerResult = ThrowerManager.isThrower(uuid)
        logger.infoIf("[DEBUG] Is $username ($uuid) blacklisted? $isThrowerResult")
        logger.infoIf("[DEBUG] Blacklist contains ${BlacklistManager.playersInfo.size} entries")
        if (isThrowerResult) {
            val reason = ThrowerManager.getThrowerReason(uuid)
            logger.info("BLACKLISTED PLAYER DETECTED: $username (UUID: $uuid) - Reason: ${reason ?: "No reason"}")
            AutoKicker.kickThrower(username, reason)
            return
        }
        logger.infoIf("[DEBUG] $username is NOT in blacklist")

        // Check if class is allowed (if we have a class)
        if (playerClass != null && !isClassAllowed(playerClass)) {
            logger.info("Disallowed class detected: $username ($playerClass)")
            AutoKicker.kickByClass(username, playerClass)
            return
        }

        // Stats check
        if (isDungeon) {
            logger.infoIf("[DEBUG] Checking Dungeons secrets for $username...")
            val kicked = StatsKicker.checkDungeonsSecrets(username, uuid, playerClass)
            if (kicked) {
                logger.infoIf("[DEBUG] $username kicked for insufficient secrets")
                return
            }
        } else {
            logger.infoIf("[DEBUG] Checking Kuudra runs for $username...")
            val kicked = StatsKicker.checkKuudraRuns(username, uuid)
            if (kicked) {
                logger.infoIf("[DEBUG] $username kicked for insufficient Kuudra runs")
                return
            }
        }

        logger.infoIf("[DEBUG] $username passed all checks - allowed to join")
    }

    private fun isClassAllowed(className: String): Boolean {
        val config = ConfigManager.config
        // Matching ignores case. "berserk" is matched against the chat text and maps to
        // berserkerAllowed. Any unrecognised class is allowed.
        return when (className.lowercase()) {
            "healer" -> config.healerAllowed
            "mage" -> config.mageAllowed
            "tank" -> config.tankAllowed
            "berserk" -> config.berserkerAllowed
            "archer" -> config.archerAllowed
            else -> {
                logger.warn("Unknown class: $className, allowing by default")
                true
            }
        }
    }

    fun cleanup() {
        // A cancelled scope stays cancelled, so joins handled after this start no lookups.
        listenerScope.cancel()
        ThrottleHandler.cleanup()
        logger.infoIf("PartyFinderListener coroutine scope cancelled")
    }
}
