/*
 * Tracks party members who asked for downtime after a dungeon or Kuudra run, and sends the requeue
 * command once nobody is still waiting. onGameCompleted stores the game type and, on the client
 * thread, either requeues at once or enters WAITING_FOR_READY and starts a reminder loop;
 * addDowntime, markReady, removeDowntime and cancelDowntime edit the downtime map and call
 * executeRequeue when it empties. executeRequeue compares the party size with 5 or 4 members, and
 * when the party is short it offers a clickable force requeue, which forceRequeue runs with the
 * size check skipped. The enter and leave hooks store the floor, master mode and Kuudra tier used
 * to build the command, and clear force mode when these change. After a command, REQUEUING is held
 * for a throttle window so that onCommandThrottled can resend it.
 */
package fenvera.pun.requeue

import fenvera.pun.config.ConfigManager
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.Indicators
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_465
import net.minecraft.class_1713

/**
 * Singleton for client-side requeue state. The downtime list is changed on the client thread only;
 * the state fields are also reset from coroutines on requeueScope.
 */
@Environment(EnvType.CLIENT)
object AutoRequeueManager {
    private val logger = PunLogger("PUN - AutoRequeue")
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Delays run on the IO
     * dispatcher, and chat or screen work goes back to the client thread through client.execute.
     * After cleanup cancels this scope, new launches on it no longer run.
     */
    private val requeueScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A getter, so the client is looked up on each access and never cached.
     */
    private val client get() = class_310.method_1551()

    /**
     * Volatile because it is written on the client thread and also by requeue coroutines when
     * their throttle window ends.
     */
    @Volatile private var currentState = RequeueState.IDLE
    /**
     * Keys are player names with bracketed ranks stripped, and values are optional reasons.
     * mutableMapOf keeps insertion order, so lists and announcements show players in the order
     * they asked.
     */
    private val playersInDowntime = mutableMapOf<String, String?>()
    private var reminderJob: Job? = null
    /** The latest requeue command's coroutine; only it ends the REQUEUING state after its throttle window. */
    @Volatile private var requeueJob: Job? = null
    /**
     * Set by onGameCompleted and by forceRequeue, and cleared when a requeue window ends or a
     * requeue is abandoned. executeRequeue does nothing while it is null.
     */
    @Volatile private var pendingGameType: GameType? = null
    /**
     * Counts reminders sent since the last resetReminderState. The fourth one adds the mute
     * prompt, and only cancelDowntime and clearPlayersInDowntime reset the count and the mute
     * flag.
     */
    private var reminderAnnouncementCount = 0
    private var remindersMuted = false

    /**
     * Read by getRequeueCommand when it builds the command. A null floor falls back to floor
     * seven, and a null tier falls back to INFERNAL.
     */
    var lastDungeonFloor: Int? = null
    var lastMasterMode: Boolean = false
    var lastKuudraTier: String? = null
    /**
     * While this is true, getRequeueCommand sends "instancerequeue" whatever the stored floor or
     * tier.
     */
    var isInInstance: Boolean = false
        private set

    /**
     * Once forceRequeue turns it on, every later executeRequeue skips the party size check. It
     * stays on across runs until clearPendingForceRequeue is called on a floor or tier change, or
     * on leaving while not waiting.
     */
    private var forceRequeueMode = false
    /**
     * Set only where executeRequeue offers the force button; forceRequeue refuses to act unless it
     * is set.
     */
    private var pendingForceRequeue = false
    private var pendingGameTypeForForce: GameType? = null

    /**
     * Example: a completion at t=10000 ms followed by one at 13000 gives 3000 < 5000, so the
     * second is ignored; one at 15000 is accepted. The timestamp is stored before the enable
     * checks, so a repeat is dropped even when auto-requeue is off.
     */
    private var lastGameCompletionTime = 0L
    private const val GAME_COMPLETION_DEBOUNCE_MS = 5000L
    /** How long after a requeue command a throttle answer still retries it. */
    private const val THROTTLE_WINDOW_MS = 3000L

    /**
     * Moves from IDLE to WAITING_FOR_READY when a game ends with downtime requests, then to
     * REQUEUING when a command is scheduled. It returns to IDLE when the throttle window ends or
     * when executeRequeue gives up on a short party.
     */
    enum class RequeueState {
        IDLE,
        WAITING_FOR_READY,
        REQUEUING
    }

    enum class GameType {
        DUNGEON,
        KUUDRA
    }

    fun onGameCompleted(gameType: GameType) {
        val config = ConfigManager.config

        val now = System.currentTimeMillis()
        if (now - lastGameCompletionTime < GAME_COMPLETION_DEBOUNCE_MS) {
            logger.debugIf("Ignoring duplicate game completion (debounce)")
            return
        }
        lastGameCompletionTime = now

        if (!config.isAutoRequeueEnabled) {
            logger.debugIf("Auto-requeue disabled, ignoring game completion")
            return
        }

        val isEnabled = when (gameType) {
            GameType.DUNGEON -> config.isAutoRequeueDungeonsEnabled
            GameType.KUUDRA -> config.isAutoRequeueKuudraEnabled
        }

        if (!isEnabled) {
            logger.debugIf("Auto-requeue for ${gameType.name} is disabled")
            return
        }

        // Only the party leader or a solo player sends the requeue; other members drop out here,
        // before any state changes.
        if (!PartyListener.isPartyLeader() && !isSoloPlayer()) {
            logger.debugIf("Not party leader and not solo, skipping auto-requeue")
            return
        }

        // Stored before the launch, because executeRequeue reads it later on the client thread.
        pendingGameType = gameType
        logger.infoIf("Game completed: ${gameType.name}, checking for downtime requests")

        requeueScope.launch {
            delay(100)

            // Checked on the client thread, where !dt requests are recorded.
            client.execute {
                if (playersInDowntime.isEmpty()) {
                    executeRequeue()
                } else {
                    // When the list is not empty, the requeue waits until markReady,
                    // removeDowntime or cancelDowntime empties the list and calls executeRequeue.
                    currentState = RequeueState.WAITING_FOR_READY
                    announceDowntimeRequested()
                    startReminderLoop()
                }
            }
        }
    }

    /**
     * A repeat request from the same player is ignored and the first reason is kept. A request
     * during REQUEUING only logs and the scheduled command still runs. A request while IDLE makes
     * the next onGameCompleted wait. A request during WAITING_FOR_READY is not announced right
     * away; the reminder loop picks the name up.
     */
    fun addDowntime(player: String, reason: String? = null) {
        if (!ConfigManager.config.isAutoRequeueEnabled) return

        val cleanName = stripRank(player)
        if (cleanName !in playersInDowntime) {
            playersInDowntime[cleanName] = reason
            val reasonStr = if (reason != null) ": $reason" else ""
            logger.infoIf("Player $cleanName requested downtime$reasonStr")

            if (currentState == RequeueState.REQUEUING) {
                logger.debugIf("Requeue already in progress, ignoring late !dt from $cleanName")
            }
        }
    }

    /**
     * Unlike markReady, this runs even when auto-requeue is disabled. When it empties the list, it
     * requeues without the all-ready party message.
     */
    fun removeDowntime(player: String) {
        val cleanName = stripRank(player)
        if (cleanName in playersInDowntime) {
            playersInDowntime.remove(cleanName)
            logger.infoIf("Player $cleanName left party, removed from downtime list")

            if (playersInDowntime.isEmpty() && currentState == RequeueState.WAITING_FOR_READY) {
                stopReminderLoop()
                executeRequeue()
            }
        }
    }

    /**
     * If other players are still listed, announceWaiting posts a reminder at once, and that
     * reminder counts toward the fourth-reminder mute prompt.
     */
    fun markReady(player: String) {
        if (!ConfigManager.config.isAutoRequeueEnabled) return

        val cleanName = stripRank(player)
        if (cleanName in playersInDowntime) {
            playersInDowntime.remove(cleanName)
            logger.infoIf("Player $cleanName is now ready")

            if (playersInDowntime.isEmpty() && currentState == RequeueState.WAITING_FOR_READY) {
                stopReminderLoop()
                announceAllReady()
                executeRequeue()
            } else if (playersInDowntime.isNotEmpty()) {
                announceWaiting()
            }
        }
    }

    fun cancelDowntime() {
        // This is read before the list and state are cleared; afterwards there is no way to tell
        // whether a requeue was pending.
        val wasWaiting = currentState == RequeueState.WAITING_FOR_READY && pendingGameType != null

        stopReminderLoop()
        playersInDowntime.clear()
        resetReminderState()

        if (wasWaiting) {
            logger.infoIf("Downtime cancelled, triggering requeue (was waiting for players)")
            // executeRequeue may itself set IDLE and clear pendingGameType when the party is short
            // or solo.
            executeRequeue()
        } else {
            currentState = RequeueState.IDLE
            pendingGameType = null
            logger.infoIf("Downtime cancelled (no pending requeue)")
        }
    }

    /**
     * Only sets a flag: the reminder loop keeps running, but announceWaiting returns before it
     * sends anything.
     */
    fun muteReminders() {
        remindersMuted = true
        logger.infoIf("Reminders muted by user")
        client.execute {
            MessageUtils.sendSuccess(TranslationManager.tr("chat.requeue.muted"))
        }
    }

    private fun resetReminderState() {
        reminderAnnouncementCount = 0
        remindersMuted = false
    }

    fun getStatus(): String {
        return buildString {
            // The § codes color each segment of the status text.
            append("§bAuto-Requeue: ${if (ConfigManager.config.isAutoRequeueEnabled) "§aEnabled" else "§cDisabled"}")
            append("\n§bState: §e${currentState.name}")
            if (playersInDowntime.isNotEmpty()) {
                append("\n§bWaiting for: §e${formatPlayerList(playersInDowntime.keys)}")
            }
        }
    }

    fun isWaitingForReady(): Boolean {
        return currentState == RequeueState.WAITING_FOR_READY
    }

    fun getCurrentState(): String {
        return currentState.name
    }

    /**
     * A stored dungeon floor wins over a Kuudra tier when both are set, e.g. floor 3 with master
     * mode gives "M3".
     */
    fun getLastInstanceInfo(): String {
        return when {
            lastDungeonFloor != null -> {
                val floorType = if (lastMasterMode) "M" else "F"
                "$floorType$lastDungeonFloor"
            }
            lastKuudraTier != null -> "Kuudra $lastKuudraTier"
            else -> "None"
        }
    }

    fun getPlayersInDowntime(): String {
        return if (playersInDowntime.isEmpty()) {
            ""
        } else {
            playersInDowntime.entries.joinToString(", ") { (player, reason) ->
                if (reason != null) "$player ($reason)" else player
            }
        }
    }

    fun isPlayerInDowntime(player: String): Boolean {
        val cleanName = stripRank(player)
        return cleanName in playersInDowntime
    }

    /**
     * Example: {A, B, C} becomes "A, B and C", and {A} becomes "A".
     */
    private fun formatPlayerList(players: Set<String>): String {
        val list = players.toList()
        return when (list.size) {
            0 -> ""
            1 -> list[0]
            2 -> "${list[0]} and ${list[1]}"
            else -> {
                val allButLast = list.dropLast(1).joinToString(", ")
                "$allButLast and ${list.last()}"
            }
        }
    }

    private fun stripRank(name: String): String {
        // The lazy match removes each bracket group and the spaces after it separately, e.g.
        // "[MVP+] Steve" becomes "Steve". Names are always normalized this way before the map is
        // read or written.
        return name.replace(Regex("\\[.+?\\]\\s*"), "").trim()
    }

    /**
     * Solo means the party member list is empty, or its only entry equals the name read from
     * client.field_1724.
     */
    private fun isSoloPlayer(): Boolean {
        return PartyListener.getMembers().isEmpty() ||
                (PartyListener.getMembers().size == 1 &&
                 PartyListener.getMembers().firstOrNull() == client.field_1724?.method_7334()?.name)
    }

    private fun announceDowntimeRequested() {
        val players = formatPlayerList(playersInDowntime.keys)
        // A reason is shown only when exactly one player is waiting; with several players,
        // {reason} is replaced by an empty string.
        val reason = if (playersInDowntime.size == 1) playersInDowntime.values.firstOrNull() ?: "" else ""

        val message = ConfigManager.config.downtimeRequestedMessage
            .replace("{players}", players)
            .replace("{reason}", reason)

        client.execute {
            // Sent with /pc so that the configured message goes to party chat.
            ChatUtils.chat("/pc $message")
            MessageUtils.sendInfo(TranslationManager.tr("chat.requeue.downtime_waiting"))
        }
    }

    private fun announceWaiting() {
        if (remindersMuted) {
            logger.debugIf("Reminder skipped (muted by user)")
            return
        }

        val players = formatPlayerList(playersInDowntime.keys)
        val reason = if (playersInDowntime.size == 1) playersInDowntime.values.firstOrNull() ?: "" else ""

        val message = ConfigManager.config.downtimeReminderMessage
            .replace("{players}", players)
            .replace("{reason}", reason)

        client.execute {
            ChatUtils.chat("/pc $message")
        }

        // The count goes up after each sent reminder. Since it is compared with exactly 4, the
        // mute prompt appears once per reset.
        reminderAnnouncementCount++

        if (reminderAnnouncementCount == 4 && !remindersMuted) {
            client.execute {
                val component = MessageUtils.prefix
                    .method_27661()
                    .method_10852(class_2561.method_43470(TranslationManager.tr("chat.requeue.mute_prompt", "count" to reminderAnnouncementCount)))
                    .method_10852(
                        MessageUtils.createActionButton(
                            TranslationManager.tr("chat.requeue.mute_button"),
                            "§c§l",
                            TranslationManager.tr("chat.requeue.mute_button.hover")
                        ) { muteReminders() }
                    )
                MessageUtils.sendComponentWithIndicator(component, Indicators.INFO)
            }
        }
    }

    private fun announceAllReady() {
        val message = ConfigManager.config.allReadyMessage
        client.execute {
            ChatUtils.chat("/pc $message")
            MessageUtils.sendSuccess(TranslationManager.tr("chat.requeue.all_ready"))
        }
    }

    private fun startReminderLoop() {
        // Stopping first ensures that at most one reminder loop runs at a time.
        stopReminderLoop()

        // The interval is read once per loop, so config changes apply from the next
        // startReminderLoop.
        val interval = ConfigManager.config.downtimeReminderIntervalMs
        reminderJob = requeueScope.launch {
            // The loop sleeps before it speaks, so with a 30000 ms interval reminders come at 30
            // s, 60 s and so on after the first announcement. The state is checked again after
            // each sleep because it may change during the delay.
            while (currentState == RequeueState.WAITING_FOR_READY && playersInDowntime.isNotEmpty()) {
                delay(interval.toLong())

                if (currentState == RequeueState.WAITING_FOR_READY && playersInDowntime.isNotEmpty()) {
                    client.execute {
                        announceWaiting()
                    }
                }
            }
        }
    }

    private fun stopReminderLoop() {
        reminderJob?.cancel()
        reminderJob = null
    }

    /**
     * The checks run in a fixed order: force mode, solo, short party with players still in
     * downtime, short party, then the actual requeue. Example: a dungeon party of 3 with nobody
     * waiting gets the force button, and the state goes back to IDLE.
     */
    private fun executeRequeue() {
        val gameType = pendingGameType ?: return

        val partySize = PartyListener.getMembers().size
        val requiredSize = when (gameType) {
            GameType.DUNGEON -> 5
            GameType.KUUDRA -> 4
        }

        if (forceRequeueMode) {
            logger.infoIf("Force requeue mode active, skipping party size check (${partySize}/${requiredSize})")
        } else if (isSoloPlayer()) {
            logger.infoIf("Player is solo (not in party), enabling force requeue option")
            // Arming both fields lets the button's forceRequeue call know which game to requeue.
            pendingForceRequeue = true
            pendingGameTypeForForce = gameType

            client.execute {
                val requeueComponent = MessageUtils.prefix
                    .method_27661()
                    .method_10852(class_2561.method_43470(TranslationManager.tr("chat.requeue.solo_cancelled")))
                    .method_10852(
                        MessageUtils.createActionButton(
                            TranslationManager.tr("chat.requeue.force_button"),
                            "§a§l",
                            TranslationManager.tr("chat.requeue.force_button.hover")
                        ) { forceRequeue() }
                    )
                MessageUtils.sendComponentWithIndicator(requeueComponent, Indicators.INFO)
            }

            currentState = RequeueState.IDLE
            pendingGameType = null
            stopReminderLoop()
            // The solo path also drops all downtime requests, but it leaves the reminder count and
            // mute flag as they are.
            playersInDowntime.clear()
            return
        } else if (partySize < requiredSize && playersInDowntime.isNotEmpty()) {
            logger.infoIf("Party incomplete ($partySize/$requiredSize) but players still in downtime")
            return
        } else if (partySize < requiredSize) {
            logger.infoIf("Party incomplete ($partySize/$requiredSize), all players ready - enabling force requeue option")
            pendingForceRequeue = true
            pendingGameTypeForForce = gameType

            client.execute {
                val requeueComponent = MessageUtils.prefix
                    .method_27661()
                    .method_10852(class_2561.method_43470(TranslationManager.tr("chat.requeue.party_incomplete",
                        "current" to partySize.toString(),
                        "required" to requiredSize.toString())))
                    .method_10852(
                        MessageUtils.createActionButton(
                            TranslationManager.tr("chat.requeue.force_button"),
                            "§a§l",
                            TranslationManager.tr("chat.requeue.force_button.hover")
                        ) { forceRequeue() }
                    )
                MessageUtils.sendComponentWithIndicator(requeueComponent, Indicators.INFO)
            }

            currentState = RequeueState.IDLE
            pendingGameType = null
            stopReminderLoop()
            return
        }

        // Set before the delay and kept for THROTTLE_WINDOW_MS after the command, so that
        // onCommandThrottled can still retry while the command is pending.
        currentState = RequeueState.REQUEUING

        // Example: with requeueDelayMs at 2000, the command goes out after about 2 s, and IDLE
        // follows about 3 s later unless a throttle retry has replaced requeueJob.
        requeueJob = requeueScope.launch {
            delay(ConfigManager.config.requeueDelayMs.toLong())
            client.execute {
                val command = getRequeueCommand(gameType)
                executeRequeueCommand(command)
                logger.infoIf("Executed /$command")
            }
            delay(THROTTLE_WINDOW_MS)
            // A retry launched meanwhile keeps the state until its own window ends.
            if (requeueJob == coroutineContext[Job]) {
                currentState = RequeueState.IDLE
                pendingGameType = null
            }
        }
    }

    private fun getRequeueCommand(gameType: GameType): String {
        // Checked first, so while inside an instance the floor, master mode and tier are not used.
        if (isInInstance) {
            return "instancerequeue"
        }

        return when (gameType) {
            GameType.DUNGEON -> {
                // Example: floor 3 in master mode gives "joininstance
                // MASTER_CATACOMBS_FLOOR_THREE", and with no stored floor the command uses
                // FLOOR_SEVEN.
                val floor = lastDungeonFloor ?: 7
                val floorStr = getFloorName(floor)
                if (lastMasterMode) {
                    "joininstance MASTER_CATACOMBS_FLOOR_$floorStr"
                } else {
                    "joininstance CATACOMBS_FLOOR_$floorStr"
                }
            }
            GameType.KUUDRA -> {
                val tier = lastKuudraTier ?: "INFERNAL"
                "joininstance KUUDRA_$tier"
            }
        }
    }

    /**
     * Any value outside 1 to 7, including zero or a negative number, maps to "SEVEN".
     */
    private fun getFloorName(floor: Int): String {
        return when (floor) {
            1 -> "ONE"
            2 -> "TWO"
            3 -> "THREE"
            4 -> "FOUR"
            5 -> "FIVE"
            6 -> "SIX"
            7 -> "SEVEN"
            else -> "SEVEN"
        }
    }

    fun onDungeonEnter(floor: Int, masterMode: Boolean) {
        // Compared before the fields are overwritten. Re-entering the same floor and mode keeps
        // force mode, so repeated runs with a short party keep requeuing without the button.
        val sameDungeon = (lastDungeonFloor == floor && lastMasterMode == masterMode)

        lastDungeonFloor = floor
        lastMasterMode = masterMode
        isInInstance = true

        if (!sameDungeon) {
            clearPendingForceRequeue("Entered different floor")
        } else {
            logger.infoIf("Re-entered same floor, keeping force requeue mode")
        }

        logger.infoIf("Entered dungeon: Floor $floor, Master Mode: $masterMode")
    }

    fun onKuudraEnter(tier: String) {
        val sameTier = (lastKuudraTier == tier)

        lastKuudraTier = tier
        isInInstance = true

        if (!sameTier) {
            clearPendingForceRequeue("Entered different Kuudra tier")
        } else {
            logger.infoIf("Re-entered same Kuudra tier, keeping force requeue mode")
        }

        logger.infoIf("Entered Kuudra: $tier")
    }

    fun onInstanceLeave() {
        isInInstance = false

        // Leaving while players are still in downtime keeps any armed or active force state for
        // the coming requeue.
        if (currentState == RequeueState.WAITING_FOR_READY) {
            logger.infoIf("Left instance but keeping force requeue (waiting for players)")
        } else {
            clearPendingForceRequeue("Left instance")
        }

        logger.infoIf("Left instance")
    }

    /**
     * It needs the armed flag set by executeRequeue, so a stale button click after a floor change
     * or after leaving is refused. It does not check the downtime list or the party size.
     */
    fun forceRequeue() {
        if (!pendingForceRequeue) {
            client.execute {
                MessageUtils.sendWarning(TranslationManager.tr("chat.requeue.force_unavailable"))
            }
            logger.infoIf("Force requeue rejected - no pending state")
            return
        }

        // Falls back to the stored floor and then the stored tier when no game type was armed, and
        // aborts with an error message if neither is known.
        val gameType = pendingGameTypeForForce
            ?: when {
                lastDungeonFloor != null -> GameType.DUNGEON
                lastKuudraTier != null -> GameType.KUUDRA
                else -> {
                    logger.infoIf("No instance info available for force requeue")
                    client.execute {
                        MessageUtils.sendError(TranslationManager.tr("chat.requeue.force_no_instance"))
                    }
                    return
                }
            }

        logger.infoIf("Force requeue triggered for $gameType - enabling force mode")

        // Force mode stays on after this requeue, so later executeRequeue calls skip the size
        // check until clearPendingForceRequeue runs.
        forceRequeueMode = true

        pendingForceRequeue = false
        pendingGameTypeForForce = null

        client.execute {
            MessageUtils.sendSuccess(TranslationManager.tr("chat.requeue.force_activated"))
        }

        currentState = RequeueState.REQUEUING
        // Kept while the command is pending, so a throttle can retry it.
        pendingGameType = gameType

        requeueJob = requeueScope.launch {
            delay(ConfigManager.config.requeueDelayMs.toLong())
            client.execute {
                val command = getRequeueCommand(gameType)
                executeRequeueCommand(command)
            }
            delay(THROTTLE_WINDOW_MS)
            // A retry launched meanwhile keeps the state until its own window ends.
            if (requeueJob == coroutineContext[Job]) {
                currentState = RequeueState.IDLE
                pendingGameType = null
            }
        }
    }

    /**
     * An armed-only force option is cleared without a message; the chat notice appears only when
     * force mode itself was on.
     */
    fun clearPendingForceRequeue(reason: String) {
        val wasActive = pendingForceRequeue || forceRequeueMode

        if (pendingForceRequeue) {
            pendingForceRequeue = false
            pendingGameTypeForForce = null
        }

        if (forceRequeueMode) {
            forceRequeueMode = false

            client.execute {
                MessageUtils.sendMessageWithIndicator(
                    TranslationManager.tr("chat.requeue.force_deactivated", "reason" to reason),
                    Indicators.PUNRED
                )
            }
        }

        if (wasActive) {
            logger.infoIf("Force requeue state cleared: $reason")
        }
    }

    /**
     * Sets the flag without touching the stored floor, tier or force state.
     */
    fun markInInstance() {
        isInInstance = true
        logger.infoIf("Marked as in instance (floor unchanged)")
    }

    /**
     * Acts only during REQUEUING with a stored game type. Replacing requeueJob makes the earlier
     * job's identity check fail, so it leaves the state alone. Example: command at 0 s, throttle
     * at 0.5 s, retry at 2 s, IDLE at 5 s; the first window's end at 3 s is ignored.
     */
    fun onCommandThrottled() {
        if (currentState != RequeueState.REQUEUING) {
            return
        }

        val gameType = pendingGameType
        if (gameType == null) {
            return
        }

        logger.infoIf("Command throttled, retrying in 1.5s...")

        // The earlier job is not cancelled; it only loses the right to reset the state.
        requeueJob = requeueScope.launch {
            delay(1500)
            client.execute {
                val command = getRequeueCommand(gameType)
                executeRequeueCommand(command)
                logger.infoIf("Retried /$command after throttle")
            }
            delay(THROTTLE_WINDOW_MS)
            // A retry launched meanwhile keeps the state until its own window ends.
            if (requeueJob == coroutineContext[Job]) {
                currentState = RequeueState.IDLE
                pendingGameType = null
            }
        }
    }

    /**
     * Unlike cancelDowntime, this leaves currentState and pendingGameType unchanged and never
     * triggers a requeue.
     */
    fun clearPlayersInDowntime() {
        stopReminderLoop()
        playersInDowntime.clear()
        resetReminderState()
    }

    fun cleanup() {
        stopReminderLoop()
        // Cancels every job launched on the scope, including pending commands and retries. The
        // scope is not recreated afterwards.
        requeueScope.cancel()
        logger.infoIf("AutoRequeueManager cleaned up")
    }

    /**
     * Runs a requeue command, then after a short delay clicks the "Undersized party!" slot if
     * that screen is open; otherwise any open screen is closed.
     */
    private fun executeRequeueCommand(command: String) {
        ChatUtils.command(command, "Requeue")
        // Waits 500 ms after sending the command before it inspects the screen.
        requeueScope.launch {
            delay(500)
            client.execute {
                val screen = client.field_1755
                if (screen is class_465<*> && screen.method_25440().string.contains("Undersized party!")) {
                    val handler = screen.method_17577()
                    // The slot is found by its item name, not by a fixed slot index, so it can be
                    // found wherever it sits.
                    val targetSlot = handler.field_7761.firstOrNull { slot ->
                        slot.method_7677()?.method_7964()?.string?.contains("Undersized party!", ignoreCase = true) == true
                    }
                    if (targetSlot != null) {
                        client.field_1761?.method_2906(
                            handler.field_7763,
                            targetSlot.field_7874,
                            2,
                            class_1713.field_7796,
                            client.field_1724
                        )
                        logger.infoIf("Force started undersized party")
                        // Returning here skips the close below, so the screen stays open after the
                        // click.
                        return@execute
                    }
                    client.field_1724?.method_7346()
                    logger.warn("Undersized party screen detected but couldn't find the play anyway slot")
                    return@execute
                }
                client.field_1724?.method_7346()
            }
        }
    }
}
