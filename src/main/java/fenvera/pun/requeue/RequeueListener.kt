package fenvera.pun.requeue

import fenvera.pun.config.ConfigManager
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310

@Environment(EnvType.CLIENT)
object RequeueListener {
    private val logger = PunLogger("PUN - RequeueListener")

    // Defeat messages - must include the defeat time
    private val DUNGEON_COMPLETE = "☠ Defeated .+ in \\d{1,2}m \\d{1,2}s".toRegex()
    private val KUUDRA_COMPLETE = "KUUDRA DOWN!".toRegex()

    // Dungeon entry message
    private val DUNGEON_ENTRY = "\\[NPC\\] Mort: Here, I found this map".toRegex()
    private val FLOOR_PATTERN = "The Catacombs \\(F(\\d)\\)".toRegex()
    private val MASTER_FLOOR_PATTERN = "Master Mode Catacombs \\(M(\\d)\\)".toRegex()

    // Floor detection from the "entered" chat message
    private val DUNGEON_ENTER_PATTERN = "entered The Catacombs, Floor (I{1,3}|IV|V|VI{0,2}|VII)!".toRegex()
    /**
     * This cannot match the normal-floor message, because "entered " there must be followed
     * directly by "The".
     */
    private val MM_ENTER_PATTERN = "entered MM The Catacombs, Floor (I{1,3}|IV|V|VI{0,2}|VII)!".toRegex()

    // "Entering" server messages
    private val ENTERING_DUNGEON = "Entering The Catacombs, Floor (I{1,3}|IV|V|VI{0,2})".toRegex()
    private val ENTERING_MASTER = "Entering Master Mode, The Catacombs, Floor (I{1,3}|IV|V|VI{0,2})".toRegex()

    private fun romanToInt(roman: String): Int {
        // An unknown numeral falls back to floor 7 instead of failing.
        return mapOf("I" to 1, "II" to 2, "III" to 3, "IV" to 4, "V" to 5, "VI" to 6, "VII" to 7)[roman] ?: 7
    }

    // Kuudra entry message
    private val KUUDRA_ENTRY = "\\[NPC\\] Elle: Okay adventurers".toRegex()
    private val KUUDRA_TIER_PATTERN = "Kuudra's Hollow \\((.+)\\)".toRegex()
    private val KUUDRA_ENTER_PATTERN = "entered Kuudra's Hollow, (\\w+) Tier!".toRegex()

    // Instance leave detection
    private val INSTANCE_LEAVE = listOf(
        "Warping...",
        "Your profile was changed to",
        "Warping you to your SkyBlock island..."
    )

    // Command throttle detection
    private val COMMAND_THROTTLE = "Command Failed: This command is on cooldown".toRegex()

    // Party chat commands
    private val PARTY_CHAT = "Party > (?:\\[.+?\\] )?(.+?): (.+)".toRegex() // Matches player messages only
    private val PLAYER_CHAT_PREFIXES = listOf("Guild >", "Party >", "Officer >", "Co-op >", "From ", "To ")
    /**
     * This catches all-chat lines that start with a bracketed number, e.g. "[312] name: hi", so
     * players cannot trigger instance detection.
     */
    private val ALL_CHAT_PATTERN = "^\\[\\d+\\]".toRegex() // [number] prefix for /ac messages

    // Incorrect !r keywords to detect when players accidentally type these instead
    private val INCORRECT_READY_KEYWORDS = listOf(
        "^r$",           // just "r"
        "^!f[1-7]$",     // !f1 to !f7
        "^!t[1-5]$",     // !t1 to !t5
        "^!m[1-7]$"      // !m1 to !m7
    ).map { it.toRegex() }

    fun onChatMessage(message: class_2561) {
        if (!ConfigManager.config.isEnabled) return
        if (!ConfigManager.config.isAutoRequeueEnabled) return

        val rawText = message.string
        // Remove Minecraft color codes and the ☠ symbol for other checks
        val cleanText = rawText.replace("§[0-9a-fk-or]|[☠]".toRegex(), "").trim()
        // DUNGEON_COMPLETE needs the ☠, so completion and entry checks use this copy rather than
        // cleanText.
        val rawTextNoColor = rawText.replace("§[0-9a-fk-or]".toRegex(), "") // Keep ☠ for pattern matching

        // CHECK IF IT'S A PLAYER MESSAGE - Skip instance/game detection for regular chat
        val isPlayerMessage = PLAYER_CHAT_PREFIXES.any { cleanText.startsWith(it) } ||
                             ALL_CHAT_PATTERN.containsMatchIn(cleanText)

        // Only check for instance/game detection if NOT a player message
        if (!isPlayerMessage) {
            // DEBUG: Check if message looks like completion or entry
            if ((rawTextNoColor.contains("Defeated") || rawTextNoColor.contains("KUUDRA") || rawTextNoColor.contains("DOWN"))) {
                logger.infoIf("[DEBUG] Potential completion message: '$rawTextNoColor'")
                logger.infoIf("[DEBUG] Checking DUNGEON pattern match: ${DUNGEON_COMPLETE.containsMatchIn(rawTextNoColor)}")
                logger.infoIf("[DEBUG] Checking KUUDRA pattern match: ${KUUDRA_COMPLETE.containsMatchIn(rawTextNoColor)}")
            }
            if (rawTextNoColor.contains("entered") && (rawTextNoColor.contains("Catacombs") || rawTextNoColor.contains("Kuudra"))) {
                logger.infoIf("[DEBUG] Entry message detected: '$rawTextNoColor'")
            }

            // Detect command throttle (cooldown)
            if (COMMAND_THROTTLE.containsMatchIn(rawTextNoColor)) {
                logger.infoIf("Command throttled, will retry")
                AutoRequeueManager.onCommandThrottled()
                // Returning here skips entry and completion checks for this message.
                return
            }

            // Detect instance leave (reset state)
            if (INSTANCE_LEAVE.any { rawTextNoColor.contains(it) }) {
                // There is no return here, so the same message still goes through the entry checks
                // below.
                AutoRequeueManager.onInstanceLeave()
            }

            // Detect dungeon entry - primary pattern
            DUNGEON_ENTER_PATTERN.find(rawTextNoColor)?.let { match ->
                val floorStr = match.groupValues[1]
                val floorNum = romanToInt(floorStr)
                logger.infoIf("[DEBUG] Detected dungeon entry: Floor $floorNum (Normal)")
                AutoRequeueManager.onDungeonEnter(floorNum, false)
            }

            // Detect MM dungeon entry - primary pattern
            MM_ENTER_PATTERN.find(rawTextNoColor)?.let { match ->
                val floorStr = match.groupValues[1]
                val floorNum = romanToInt(floorStr)
                logger.infoIf("[DEBUG] Detected MM dungeon entry: Floor $floorNum (Master)")
                AutoRequeueManager.onDungeonEnter(floorNum, true)
            }

            // Fallback: Detect floor from tab header (F1-F7)
            FLOOR_PATTERN.find(rawTextNoColor)?.let { match ->
                // Only use this if we haven't already captured floor from chat
                if (AutoRequeueManager.lastDungeonFloor == null) {
                    // The group is a single digit, so the 7 default only applies if parsing fails.
                    val floor = match.groupValues[1].toIntOrNull() ?: 7
                    logger.infoIf("[DEBUG] Tab header floor detected: F$floor")
                    AutoRequeueManager.onDungeonEnter(floor, false)
                }
            }

            // Fallback: Detect floor from tab header (M1-M7)
            MASTER_FLOOR_PATTERN.find(rawTextNoColor)?.let { match ->
                // Only use this if we haven't already captured floor from chat
                if (AutoRequeueManager.lastDungeonFloor == null) {
                    val floor = match.groupValues[1].toIntOrNull() ?: 7
                    logger.infoIf("[DEBUG] Tab header floor detected: M$floor")
                    AutoRequeueManager.onDungeonEnter(floor, true)
                }
            }

            // Detect Kuudra entry with tier - primary pattern
            KUUDRA_ENTER_PATTERN.find(cleanText)?.let { match ->
                val tierStr = match.groupValues[1].uppercase()
                // "BASIC" is reported as "NORMAL", and any unlisted single-word tier becomes
                // INFERNAL.
                val tier = when (tierStr) {
                    "HOT" -> "HOT"
                    "BASIC" -> "NORMAL"
                    "FIERY" -> "FIERY"
                    "INFERNAL" -> "INFERNAL"
                    "BURNING" -> "BURNING"
                    else -> "INFERNAL"
                }
                AutoRequeueManager.onKuudraEnter(tier)
            }

            // Fallback: Detect Kuudra entry (Elle message)
            if (KUUDRA_ENTRY.containsMatchIn(cleanText)) {
                // The Elle line only sets a default tier when no instance is active, so it does
                // not replace a tier already taken from the "entered" message.
                if (!AutoRequeueManager.isInInstance) {
                    AutoRequeueManager.onKuudraEnter("INFERNAL") // Default if tier not detected
                }
            }

            // Fallback: Detect Kuudra tier
            KUUDRA_TIER_PATTERN.find(cleanText)?.let { match ->
                val tierStr = match.groupValues[1].uppercase()
                // The first matching branch wins, and any text that names no known tier falls to
                // INFERNAL.
                val tier = when {
                    tierStr.contains("BASIC") || tierStr.contains("NORMAL") -> "NORMAL"
                    tierStr.contains("HOT") -> "HOT"
                    tierStr.contains("BURNING") -> "BURNING"
                    tierStr.contains("FIERY") -> "FIERY"
                    tierStr.contains("INFERNAL") -> "INFERNAL"
                    else -> "INFERNAL"
                }
                // This runs whatever the instance state is, so a later tier line also calls
                // onKuudraEnter.
                AutoRequeueManager.onKuudraEnter(tier)
            }

            // Check for completions - check against text without color codes but WITH ☠
            if (DUNGEON_COMPLETE.containsMatchIn(rawTextNoColor)) {
                logger.infoIf("Detected dungeon completion")
                AutoRequeueManager.onGameCompleted(AutoRequeueManager.GameType.DUNGEON)
                // Returning here means a completion message is never treated as a party command.
                return
            }

            if (KUUDRA_COMPLETE.containsMatchIn(rawTextNoColor)) {
                logger.infoIf("Detected Kuudra completion")
                AutoRequeueManager.onGameCompleted(AutoRequeueManager.GameType.KUUDRA)
                return
            }
        }

        // PARTY CHAT COMMANDS - handled after all instance detection
        // Only player messages are in this format: "Party > [Rank] PlayerName: message"
        if (!PartyListener.isPartyLeader()) return

        // Check for party chat commands
        val partyMatch = PARTY_CHAT.find(cleanText) ?: return
        val player = partyMatch.groupValues[1].trim()
        val command = partyMatch.groupValues[2].trim()

        // Branch order matters: any command starting with "!dt", including "!dtr", counts as
        // downtime before the ready check.
        when {
            // !dt - Downtime request
            command.lowercase().startsWith("!dt") -> {
                // A bare "!dt" gives a null reason. For "!dt afk 5" the reason is "afk 5".
                val reason = command.drop(3).trim().ifEmpty { null }
                AutoRequeueManager.addDowntime(player, reason)
            }

            // !ready or !r - Ready confirmation (after game completion)
            command.lowercase() == "!r" || command.lowercase() == "!ready" -> {
                AutoRequeueManager.markReady(player)
            }

            // Check for incorrect ready command keywords (only when waiting for ready)
            else -> {
                if (AutoRequeueManager.isWaitingForReady()) {
                    // The command is lowercased, so "!F3" and "R" hit the same keyword patterns.
                    checkIncorrectReadyCommand(player, command.lowercase())
                }
            }
        }
    }

    private fun checkIncorrectReadyCommand(player: String, message: String) {
        // Only check if player is in downtime
        if (!AutoRequeueManager.isPlayerInDowntime(player)) {
            return
        }

        // matches() needs the whole message to fit, so "!f8" or "r u there" are ignored. A bare
        // "!f" with no digit is ignored too.
        val matchesIncorrectKeyword = INCORRECT_READY_KEYWORDS.any { it.matches(message) }
        
        if (matchesIncorrectKeyword) {
            val response = "pc [Jarvis] $player, I clearly stated that you must use the !r command so I can reactivate auto-requeue, so why did you type \"$message\" ?? Do you want me to use BIG WORDS ?! I am very angry right now !"
            // This queues the chat command on the client thread instead of sending it from the
            // chat callback.
            class_310.method_1551().execute {
                ChatUtils.command(response)
            }
        }
    }
}
