/*
 * Dispatches party chat commands to actions. handleCommand applies a shared cooldown and the
 * per-command config switch, then looks the name up in the commands table and calls its handler
 * with either the argument text or the sender's name. Most handlers issue a command through
 * ChatUtils.command, and replies go to party chat through sendPartyChat. The stats handler and the
 * delayed help hint run on a coroutine scope and return through getClient().execute before
 * chatting. Kick resolves loose names against PartyListener members with an edit-distance
 * fallback, while stats uses only exact, prefix or substring matching.
 */
package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.APIData
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310

/**
 * Holds the one cooldown timestamp and coroutine scope shared by every command, so a command from
 * any party member delays every other command.
 */
@Environment(EnvType.CLIENT)
object PartyCommands {
    private val logger = PunLogger("PUN - PartyCommands")

    /**
     * One row of the dispatch table. requiresLeader is only read through requiresLeader(), and
     * handleCommand never checks it itself. usesSender makes handleCommand pass the sender's name
     * in place of the argument text.
     */
    private data class CommandInfo(
        val handler: (String) -> Unit,
        val requiresLeader: Boolean = false,
        val usesSender: Boolean = false
    )

    /**
     * Keys are command names without the "!" prefix, and aliases point to the same handler. The
     * floor and tier lambdas ignore the string they receive. Adding a command also needs a case in
     * isCommandEnabled and, to be listed, an entry in cmdHelp.
     */
    private val commands: Map<String, CommandInfo> = mapOf(
        "warp" to CommandInfo(::cmdWarp, requiresLeader = true),
        "w" to CommandInfo(::cmdWarp, requiresLeader = true),
        "ptme" to CommandInfo(::cmdTransfer, requiresLeader = true, usesSender = true),
        "pt" to CommandInfo(::cmdTransfer, requiresLeader = true, usesSender = true),
        "allinv" to CommandInfo(::cmdAllInvite, requiresLeader = true),
        "allinvite" to CommandInfo(::cmdAllInvite, requiresLeader = true),
        "kick" to CommandInfo(::cmdKick, requiresLeader = true),
        "inv" to CommandInfo(::cmdInvite, requiresLeader = true),
        "invite" to CommandInfo(::cmdInvite, requiresLeader = true),
        "loc" to CommandInfo(::cmdCoords),
        "coords" to CommandInfo(::cmdCoords),
        "f1" to CommandInfo({ cmdJoinFloor("f", 1) }, requiresLeader = true),
        "f2" to CommandInfo({ cmdJoinFloor("f", 2) }, requiresLeader = true),
        "f3" to CommandInfo({ cmdJoinFloor("f", 3) }, requiresLeader = true),
        "f4" to CommandInfo({ cmdJoinFloor("f", 4) }, requiresLeader = true),
        "f5" to CommandInfo({ cmdJoinFloor("f", 5) }, requiresLeader = true),
        "f6" to CommandInfo({ cmdJoinFloor("f", 6) }, requiresLeader = true),
        "f7" to CommandInfo({ cmdJoinFloor("f", 7) }, requiresLeader = true),
        "m1" to CommandInfo({ cmdJoinFloor("m", 1) }, requiresLeader = true),
        "m2" to CommandInfo({ cmdJoinFloor("m", 2) }, requiresLeader = true),
        "m3" to CommandInfo({ cmdJoinFloor("m", 3) }, requiresLeader = true),
        "m4" to CommandInfo({ cmdJoinFloor("m", 4) }, requiresLeader = true),
        "m5" to CommandInfo({ cmdJoinFloor("m", 5) }, requiresLeader = true),
        "m6" to CommandInfo({ cmdJoinFloor("m", 6) }, requiresLeader = true),
        "m7" to CommandInfo({ cmdJoinFloor("m", 7) }, requiresLeader = true),
        "t1" to CommandInfo({ cmdJoinKuudra(1) }, requiresLeader = true),
        "t2" to CommandInfo({ cmdJoinKuudra(2) }, requiresLeader = true),
        "t3" to CommandInfo({ cmdJoinKuudra(3) }, requiresLeader = true),
        "t4" to CommandInfo({ cmdJoinKuudra(4) }, requiresLeader = true),
        "t5" to CommandInfo({ cmdJoinKuudra(5) }, requiresLeader = true),
        "help" to CommandInfo(::cmdHelp),
        "stats" to CommandInfo(::cmdStats),
        "dks" to CommandInfo(::cmdStats),
        "koff" to CommandInfo({ cmdKickOffline() }, requiresLeader = true),
        "kickoffline" to CommandInfo({ cmdKickOffline() }, requiresLeader = true)
    )


    /**
     * SupervisorJob keeps one failed child from cancelling the others. The scope is a var so
     * reLaunchScope can replace it after cleanupScope cancels it.
     */
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Time in epoch milliseconds of the last command that passed both checks. Starting at 0 lets
     * the first command through unless the cooldown is larger than the current epoch time.
     */
    private var lastCommandTime = 0L

    private fun getClient(): class_310 = class_310.method_1551()

    /**
     * Expects the command name without "!". Checks run in a fixed order: cooldown first, then the
     * enabled switch, then the table lookup.
     */
    fun handleCommand(command: String, args: String, sender: String) {
        val config = ConfigManager.config
        val now = System.currentTimeMillis()
        if (now - lastCommandTime < config.partyCommandCooldownMs) {
            logger.infoIf("Command ignored due to cooldown")
            return
        }

        if (!isCommandEnabled(command)) {
            logger.infoIf("Command !$command is disabled")
            return
        }

        // Set before the lookup, so an unknown command, which isCommandEnabled lets through, still
        // restarts the cooldown.
        lastCommandTime = now

        val cmdInfo = commands[command]
        if (cmdInfo != null) {
            // For !pt, the sender's name becomes the transfer target, and any argument text is
            // dropped.
            val param = if (cmdInfo.usesSender) sender else args
            cmdInfo.handler(param)
        } else {
            logger.infoIf("Unknown party command: !$command")
        }
    }

    /**
     * Unknown names give false.
     */
    fun requiresLeader(command: String): Boolean = commands[command]?.requiresLeader ?: false

    /**
     * Maps every alias to its config flag. Names without a case return true, so unknown commands
     * reach the "Unknown party command" log.
     */
    private fun isCommandEnabled(command: String): Boolean {
        val config = ConfigManager.config
        return when (command) {
            "warp", "w" -> config.cmdWarpEnabled
            "ptme", "pt" -> config.cmdTransferEnabled
            "allinv", "allinvite" -> config.cmdAllInviteEnabled
            "kick" -> config.cmdKickEnabled
            "inv", "invite" -> config.cmdInviteEnabled
            "loc", "coords" -> config.cmdCoordsEnabled
            "f1", "f2", "f3", "f4", "f5", "f6", "f7", "m1", "m2", "m3", "m4", "m5", "m6", "m7" -> config.cmdJoinFloorEnabled
            "t1", "t2", "t3", "t4", "t5" -> config.cmdJoinKuudraEnabled
            "help" -> config.cmdHelpEnabled
            "stats", "dks" -> config.cmdStatsEnabled
            "kickoffline", "koff" -> config.cmdKickOfflineEnabled
            else -> true
        }
    }

    private fun cmdWarp(args: String) {
        ChatUtils.command("p warp", "PartyCommands - Warp")
    }

    /**
     * sender is inserted into the command as given, with no trimming.
     */
    private fun cmdTransfer(sender: String) {
        ChatUtils.command("p transfer $sender", "PartyCommands - Transfer")
    }

    private fun cmdAllInvite(args: String) {
        ChatUtils.command("p settings allinvite", "PartyCommands - AllInvite")
    }

    /**
     * Matching is case-insensitive. The name in the issued kick command is the member's name as
     * PartyListener stores it, not the typed text.
     */
    private fun cmdKick(args: String) {
        if (args.isBlank()) {
            sendPartyChat("PUN > Usage: !kick <player>")
            return
        }

        val targetInput = args.trim().lowercase()
        val partyMembers = PartyListener.getMembers()

        val bestMatch = findBestMatch(targetInput, partyMembers)

        if (bestMatch != null) {
            logger.infoIf("Smart kick: '$targetInput' matched to '$bestMatch'")
            ChatUtils.command("p kick $bestMatch", "PartyCommands - Kick $bestMatch")
        } else {
            sendPartyChat("PUN > No matching player found for: $args")
        }
    }

    /**
     * Tries four tiers in order and returns the first hit: exact, prefix, substring, then the
     * nearest by edit distance. Within each of the first three tiers, the winner is the first in
     * the set's iteration order. Returns null for an empty set or when nothing falls within the
     * tolerance.
     */
    private fun findBestMatch(input: String, candidates: Set<String>): String? {
        if (candidates.isEmpty()) return null

        val inputLower = input.lowercase()

        candidates.firstOrNull { it.lowercase() == inputLower }?.let { return it }

        candidates.firstOrNull { it.lowercase().startsWith(inputLower) }?.let { return it }

        candidates.firstOrNull { it.lowercase().contains(inputLower) }?.let { return it }

        // Fall back to the closest name by edit distance, within a tolerance based on input length
        val distances = candidates.map { candidate ->
            candidate to levenshteinDistance(inputLower, candidate.lowercase())
        }

        // Ties keep the first candidate with the minimum. Tolerance is length/2 + 2, so a 7-letter
        // input accepts a name up to 5 edits away, and a 1-letter input accepts up to 2.
        val minDistance = distances.minByOrNull { it.second }
        if (minDistance != null && minDistance.second <= input.length / 2 + 2) {
            return minDistance.first
        }

        return null
    }

    /**
     * Standard dynamic-programming edit distance with unit cost for insert, delete and substitute.
     * dp[i][j] is the distance between the first i chars of s1 and the first j of s2, so "kitten"
     * against "sitting" ends at 3. It uses O(m·n) memory.
     */
    private fun levenshteinDistance(s1: String, s2: String): Int {
        val m = s1.length
        val n = s2.length
        val dp = Array(m + 1) { IntArray(n + 1) }

        // The first column and row are the cost of deleting or inserting every char: turning an
        // i-length prefix into an empty string takes i edits.
        for (i in 0..m) dp[i][0] = i
        for (j in 0..n) dp[0][j] = j

        for (i in 1..m) {
            for (j in 1..n) {
                val cost = if (s1[i - 1] == s2[j - 1]) 0 else 1
                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,
                    dp[i][j - 1] + 1,
                    dp[i - 1][j - 1] + cost
                )
            }
        }
        return dp[m][n]
    }

    /**
     * The trimmed text is sent whole, so several words end up in a single invite command.
     */
    private fun cmdInvite(args: String) {
        if (args.isBlank()) {
            sendPartyChat("PUN > Usage: !inv <player>")
            return
        }
        ChatUtils.command("p invite ${args.trim()}", "PartyCommands - Invite")
    }

    /**
     * Returns without any reply when field_1724 is null. Otherwise it reads three integer
     * components from the player's method_24515 result and posts them in party chat.
     */
    private fun cmdCoords(args: String) {
        val player = getClient().field_1724 ?: return
        val x = player.method_24515().method_10263()
        val y = player.method_24515().method_10264()
        val z = player.method_24515().method_10260()
        sendPartyChat("X: $x, Y: $y, Z: $z")
    }

    private fun cmdJoinFloor(type: String, floor: Int) {
        // Any type other than "m" selects the normal catacombs.
        val floorName = if (type == "m") "MASTER_CATACOMBS" else "CATACOMBS"
        ChatUtils.command("joindungeon $floorName $floor", "PartyCommands - Join Floor")
    }

    private fun cmdJoinKuudra(tier: Int) {
        // Only 1 to 5 are in the map, and the table only calls with those values.
        val tierNames = mapOf(1 to "normal", 2 to "hot", 3 to "burning", 4 to "fiery", 5 to "infernal")
        ChatUtils.command("joininstance kuudra_${tierNames[tier]}", "PartyCommands - Join Kuudra")
    }

    /**
     * With no argument, posts the list of enabled commands and a follow-up hint. With an argument,
     * posts one detail line for that command.
     */
    private fun cmdHelp(args: String) {
        val config = ConfigManager.config
        if (args.isBlank()) {
            val enabledCommands = mutableListOf<String>()
            if (config.cmdWarpEnabled) enabledCommands.add("!warp")
            if (config.cmdTransferEnabled) enabledCommands.add("!pt")
            if (config.cmdAllInviteEnabled) enabledCommands.add("!allinv")
            if (config.cmdKickEnabled) enabledCommands.add("!kick")
            if (config.cmdInviteEnabled) enabledCommands.add("!inv")
            if (config.cmdCoordsEnabled) enabledCommands.add("!loc")
            if (config.cmdJoinFloorEnabled) enabledCommands.add("!f1-7, !m1-7")
            if (config.cmdJoinKuudraEnabled) enabledCommands.add("!t1-5")
            if (config.cmdStatsEnabled) enabledCommands.add("!stats")
            if (config.cmdKickOfflineEnabled) enabledCommands.add("!kickoffline")

            val commandList = "PartyUnNoobifier > " + enabledCommands.joinToString(", ")
            val detailsHint = "Type !help <cmd> for details"

            // Both lines are registered with PartyCommandListener before either is sent.
            PartyCommandListener.registerPendingHelpMessage(commandList)
            PartyCommandListener.registerPendingHelpMessage(detailsHint)

            sendPartyChat(commandList)
            // The hint goes out 500 ms after the list. The coroutine runs on the IO dispatcher, so
            // the send is handed back through getClient().execute. If the scope has been
            // cancelled, the hint is never sent.
            scope.launch {
                delay(500)
                getClient().execute {
                    sendPartyChat(detailsHint)
                }
            }
        } else {
            // Accepts "!kick" and "kick" alike. No trimming is done, so " kick" falls to the
            // unknown branch.
            val cmd = args.lowercase().removePrefix("!")
            val areWeDeadass = listOf(
                "Are we deadass ??",
                "Dawg come on",
                "Mehhh i will just ignore you",
                "Bro really typed !help for that",
                "You need help help at this point",
                "Its literally in the command name",
                "Im not even gonna answer that",
                "Google it idk",
                "Bro discovered numbers",
                "Average party finder player"
            )
            // Floor and tier commands get a random line from the list above instead of a
            // description. A disabled command answers "Command disabled" in place of its text.
            val helpText = when (cmd) {
                "warp", "w" -> if (config.cmdWarpEnabled) "!warp - Warps the entire party to your server" else "Command disabled"
                "ptme", "pt" -> if (config.cmdTransferEnabled) "!pt - Transfers party leader to the command sender" else "Command disabled"
                "allinv", "allinvite" -> if (config.cmdAllInviteEnabled) "!allinv - Toggles the all-invite party setting" else "Command disabled"
                "kick" -> if (config.cmdKickEnabled) "!kick <name> - Kicks a player (smart match: !kick night -> NightOwlRunner)" else "Command disabled"
                "inv", "invite" -> if (config.cmdInviteEnabled) "!inv <player> - Sends a party invite to the specified player" else "Command disabled"
                "loc", "coords" -> if (config.cmdCoordsEnabled) "!loc - Shares your current X Y Z coordinates in party chat" else "Command disabled"
                "f1", "f2", "f3", "f4", "f5", "f6", "f7", "m1", "m2", "m3", "m4", "m5", "m6", "m7" -> if (config.cmdJoinFloorEnabled) areWeDeadass.random() else "Command disabled"
                "t1", "t2", "t3", "t4", "t5" -> if (config.cmdJoinKuudraEnabled) areWeDeadass.random() else "Command disabled"
                "stats", "dks" -> if (config.cmdStatsEnabled) "!stats <player> - Displays player stats summary. Tries to smart match usernames" else "Command disabled"
                "kickoffline", "koff" -> if (config.cmdKickOfflineEnabled) "!kickoffline - Kicks all offline party members" else "Command disabled"
                else -> "Unknown command: $args"
            }

            // Registered before sending, just as in the no-argument branch.
            PartyCommandListener.registerPendingHelpMessage(helpText)

            sendPartyChat("PUN > $helpText")
        }
    }

    /**
     * The network fetch runs on the IO scope. Every reply is posted through getClient().execute. A
     * 404 triggers at most one retry with a party member's name.
     */
    private fun cmdStats(args: String) {
        if (args.trim().isBlank()) {
            sendPartyChat("PUN > Usage: !stats <player>")
            return
        }
        val rawInput = args.trim()
        // Exceptions thrown by fetchPlayerStats, such as timeouts or connection errors, land in
        // the catch below. Non-200 answers come back as Result failures instead.
        scope.launch {
            try {
                val firstResult = fetchPlayerStats(rawInput)
                if (firstResult.isSuccess) {
                    val json = firstResult.getOrThrow()
                    val displayName = json["username"]?.jsonPrimitive?.contentOrNull ?: rawInput
                    getClient().execute { sendPartyChat("PUN > ${formatStatsSummary(displayName, json)}") }
                    return@launch
                }

                // fetchPlayerStats stores the HTTP status as the exception message, so it is
                // parsed back here. -1 covers a message that is not a number.
                val responseCode = firstResult.exceptionOrNull()?.message?.toIntOrNull() ?: -1

                if (responseCode == 404) {
                    // Not found: retry once with a matching party member's name
                    val partyMatch = findStrictMatch(rawInput.lowercase(), PartyListener.getMembers())
                    // The retry is skipped when the match is the same name as the input. An
                    // example is a 404 for "night" with "NightOwlRunner" in the party, which
                    // retries with "NightOwlRunner".
                    if (partyMatch != null && !partyMatch.equals(rawInput, ignoreCase = true)) {
                        logger.infoIf("Stats: '$rawInput' not found, retrying with party match '$partyMatch'")
                        val retryResult = fetchPlayerStats(partyMatch)
                        if (retryResult.isSuccess) {
                            val json = retryResult.getOrThrow()
                            val displayName = json["username"]?.jsonPrimitive?.contentOrNull ?: partyMatch
                            getClient().execute { sendPartyChat("PUN > ${formatStatsSummary(displayName, json)}") }
                            return@launch
                        }
                    }
                    getClient().execute { sendPartyChat("PUN > Player not found: $rawInput") }
                } else {
                    // Any status outside 404 and 5xx, including -1, gets the generic message with
                    // the code.
                    val errorMsg = if (responseCode in 500..599) {
                        "API error ($responseCode), try again later"
                    } else {
                        "Failed to fetch stats (ERROR $responseCode)"
                    }
                    getClient().execute { sendPartyChat("PUN > $errorMsg") }
                }
            } catch (e: Exception) {
                logger.error("Failed to fetch stats for $rawInput: ${e.message}", e)
                getClient().execute { sendPartyChat("PUN > Failed to fetch stats for $rawInput") }
            }
        }
    }

    /**
     * Blocking call that must run off the client thread, as cmdStats does. The name is URL-encoded
     * into the path. The connect and read timeouts are 5 s each.
     */
    internal fun fetchPlayerStats(playerName: String): Result<JsonObject> {
        val url = URI("${APIData.API_ENDPOINT}/stats/" + URLEncoder.encode(playerName, Charsets.UTF_8)).toURL()
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        return try {
            // IOExceptions from this call are not caught here. They propagate to the caller after
            // the finally block disconnects.
            val code = connection.responseCode
            if (code == 200) {
                val response = connection.inputStream.bufferedReader().readText()
                // A new Json instance is built on every call. ignoreUnknownKeys has no effect on
                // parseToJsonElement.
                val json = Json { ignoreUnknownKeys = true }
                Result.success(json.parseToJsonElement(response).jsonObject)
            } else {
                // Only the numeric status is kept, for cmdStats to parse.
                Result.failure(Exception(code.toString()))
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Every missing or non-numeric field reads as 0, so an empty object still gives a full line.
     */
    internal fun formatStatsSummary(playerName: String, stats: JsonObject): String {
        val dungeons = stats["dungeons"]?.jsonObject
        val cataLevel = dungeons?.get("cataLevel")?.jsonPrimitive?.intOrNull ?: 0
        val secrets = dungeons?.get("secrets")?.jsonPrimitive?.longOrNull ?: 0L
        val secretsPerRun = dungeons?.get("secretsPerRun")?.jsonPrimitive?.doubleOrNull ?: 0.0

        val classes = dungeons?.get("classes")?.jsonObject
        val classLevels = mapOf(
            "Arch" to (classes?.get("archer")?.jsonPrimitive?.intOrNull ?: 0),
            "Bers" to (classes?.get("berserk")?.jsonPrimitive?.intOrNull ?: 0),
            "Mage" to (classes?.get("mage")?.jsonPrimitive?.intOrNull ?: 0),
            "Tank" to (classes?.get("tank")?.jsonPrimitive?.intOrNull ?: 0),
            "Heal" to (classes?.get("healer")?.jsonPrimitive?.intOrNull ?: 0)
        )
        // On equal levels the first entry in map order wins, so all-zero classes show "Arch 0".
        val mainClass = classLevels.maxByOrNull { it.value }

        val kuudra = stats["kuudra"]?.jsonObject?.get("tiers")?.jsonObject
        val t5Runs = kuudra?.get("infernal")?.jsonPrimitive?.intOrNull ?: 0

        val secretsDisplay = when {
            // Values are scaled with one decimal: 1,234,567 becomes "1.2M" and 12,345 becomes
            // "12.3k". "%.1f" follows the default locale.
            secrets >= 1_000_000 -> "%.1f".format(secrets / 1_000_000.0) + "M"
            secrets >= 1_000 -> "%.1f".format(secrets / 1_000.0) + "k"
            else -> "$secrets"
        }

        return buildString {
            append("[$playerName] ")
            append("Cata $cataLevel | ")
            append("$secretsDisplay secrets (${"%.1f".format(secretsPerRun)} S/R) | ")
            // The map is never empty, so mainClass is not null here.
            append("${mainClass?.key} ${mainClass?.value}")
            if (t5Runs > 0) {
                append(" | T5: $t5Runs")
            }
        }
    }

    /**
     * Same first three tiers as findBestMatch, without the edit-distance fallback. This gives
     * stats retries a more conservative match than kick.
     */
    internal fun findStrictMatch(input: String, candidates: Set<String>): String? {
        if (candidates.isEmpty()) return null
        val inputLower = input.lowercase()

        candidates.firstOrNull { it.lowercase() == inputLower }?.let { return it }
        candidates.firstOrNull { it.lowercase().startsWith(inputLower) }?.let { return it }
        candidates.firstOrNull { it.lowercase().contains(inputLower) }?.let { return it }

        return null
    }

    private fun cmdKickOffline() {
        ChatUtils.command("p kickoffline", "PartyCommands - Kick Offline")
    }

    /**
     * After this, launches in the old scope are cancelled at once. reLaunchScope must be called
     * before stats or the help hint can run again.
     */
    fun cleanupScope() {
        scope.cancel()
    }

    /**
     * Replaces the scope without cancelling the old one, so it follows cleanupScope.
     */
    fun reLaunchScope() {
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    /**
     * Every reply goes out as a "pc" command, so its length and content are whatever the caller
     * built.
     */
    private fun sendPartyChat(msg: String) {
        ChatUtils.command("pc $msg", "PartyCommands - sendPartyChat")
    }
}
