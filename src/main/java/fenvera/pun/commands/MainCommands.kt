/*
 * Handles the client-side chat commands for a name blacklist, plus config, help, debug and
 * auto-requeue controls. Each public handler reads its arguments from a Brigadier CommandContext,
 * or takes none, and calls into ThrowerManager, BlacklistManager, DataImporter, AutoRequeueManager
 * or ConfigManager. It then renders the outcome as chat lines through MessageUtils, with text
 * looked up by TranslationManager keys. Slow work (adding a name, scanning, and the scan that
 * follows an import) runs on the shared IO coroutine scope and posts every chat message and log
 * line back through client.execute. The other commands finish on the calling thread. Most handlers
 * return 1; remove, check and an empty scan return 0 when they fail.
 */
package fenvera.pun.commands

import com.mojang.brigadier.context.CommandContext
import com.moulberry.lattice.Lattice
import com.moulberry.lattice.element.LatticeElements
import fenvera.pun.config.BlacklistManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.config.ConfigScreen
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.manager.AddResult
import fenvera.pun.manager.DataImporter
import fenvera.pun.manager.ImportResult
import fenvera.pun.manager.ThrowerManager
import fenvera.pun.party.PartyListener
import fenvera.pun.requeue.AutoRequeueManager
import fenvera.pun.utils.Constants
import fenvera.pun.utils.Indicators
import fenvera.pun.utils.LineSide
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310

/**
 * Fabric marks this singleton as client-only, so its scope and handlers exist once for the whole
 * client session.
 */
@Environment(EnvType.CLIENT)
object MainCommands {
    /**
     * A getter rather than a stored value, so every use fetches the client object again instead of
     * keeping a reference taken at load time.
     */
    private val client: class_310
        get() = class_310.method_1551()
    private val logger = PunLogger("PUN - MainCommands")

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later commands can still
     * start jobs on it. Nothing in this object cancels the scope.
     */
    private val commandScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Always returns 1 at once. Building and showing the screen happens inside the block passed to
     * method_63588, and any failure there is reported in chat, not through the return value.
     */
    fun openConfig(): Int {
        client.method_63588 {
            try {
                // Runs first so that the language data is in place before any screen element is
                // built.
                TranslationManager.injectIntoMinecraftLanguage()

                val configScreenInstance = ConfigScreen()

                // Loads the current settings into the holder before the elements are built from
                // its annotations, so the screen opens on the stored values.
                configScreenInstance.loadFromConfig()

                val elements = LatticeElements.fromAnnotations(
                    class_2561.method_43470("PartyUnNoobifier Config"),
                    configScreenInstance
                )

                // The save callback writes the holder's edited fields back through saveToConfig;
                // the third argument is passed as null.
                val configScreen = Lattice.createConfigScreen(
                    elements,
                    { configScreenInstance.saveToConfig() },
                    null
                )

                client.method_1507(configScreen)

                logger.infoIf("Config GUI opened")
            } catch (e: Exception) {
                // A null exception message becomes "unknown", so the placeholder is always filled.
                MessageUtils.sendError(TranslationManager.tr("chat.config.open_failed", "error" to (e.message ?: "unknown")))
                logger.error("Failed to open config", e)
            }
        }
        return 1
    }

    /**
     * Prints one help line per command key, each filled with the current
     * CommandRegistry.commandPrefix. A blank line sits on each side of the list, and the block is
     * framed by a green gradient header and a 92-wide footer.
     */
    fun showHelp(): Int {
        val headerLine = MessageUtils.createGradientHeaderLine("PartyUnNoobifier Help", 15, 0x55FF55, 0x005700)
        val footerLine = MessageUtils.createGradientStrikethroughLine(92, 0x55FF55, 0x005700)

        MessageUtils.sendComponentWithoutIndicator(headerLine)
        MessageUtils.sendUnPrefixedMessageWithIndicator("")
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.config", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.add", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.remove", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.list", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.check", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.scan", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.import", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.requeue", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.help.checkupdate", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator("")
        MessageUtils.sendComponentWithoutIndicator(footerLine)

        return 1
    }

    /**
     * Reads the optional reason argument, then passes it on. Without this path the caller supplies
     * the reason directly to addThrower.
     */
    fun addThrowerWithReason(context: CommandContext<*>): Int {
        val reason = context.getArgument("reason", String::class.java)
        return addThrower(context, reason)
    }

    /**
     * Returns 1 as soon as the job is launched, so the command result says nothing about whether
     * the add succeeded. The outcome arrives later as a chat message.
     */
    fun addThrower(context: CommandContext<*>, reason: String): Int {
        val username = context.getArgument("username", String::class.java)

        // Sent right away on the calling thread, before the background lookup starts, so the user
        // sees feedback while the lookup runs.
        MessageUtils.sendInfo(TranslationManager.tr("chat.blacklist.fetching"))

        // ThrowerManager.addThrower runs on the IO dispatcher. Each branch hands its chat message
        // and log line back to the client thread with client.execute, not sending them from the
        // worker thread.
        commandScope.launch {
            val result = ThrowerManager.addThrower(username, reason)

            when (result) {
                is AddResult.Added -> {
                    client.execute {
                        // Uses result.name, the name as returned by the manager, rather than the
                        // typed username, so the message shows the spelling that was stored.
                        MessageUtils.sendSuccess(TranslationManager.tr("chat.blacklist.added", "name" to result.name, "reason" to reason))
                        logger.infoIf("Added to blacklist: ${result.name} with reason: $reason")
                    }
                }
                is AddResult.Updated -> {
                    client.execute {
                        MessageUtils.sendInfo(TranslationManager.tr("chat.blacklist.updated", "name" to result.name, "reason" to reason))
                        logger.infoIf("Updated blacklist reason: ${result.name} -> $reason")
                    }
                }
                is AddResult.Error -> {
                    client.execute {
                        MessageUtils.sendError(result.message)
                        logger.warn("Failed to add to blacklist: ${result.message}")
                    }
                }
            }
        }

        return 1
    }

    /**
     * Returns 0 when ThrowerManager reports nothing was removed, so Brigadier sees the failure.
     */
    fun removeThrower(context: CommandContext<*>): Int {
        val username = context.getArgument("username", String::class.java)
        // Use the stored spelling of the name when it is already listed
        val formattedName = BlacklistManager.playersInfo.keys.firstOrNull { it.equals(username, ignoreCase = true) } ?: username

        return if (ThrowerManager.removeThrower(username)) {
            MessageUtils.sendSuccess(TranslationManager.tr("chat.blacklist.removed", "name" to formattedName))
            logger.infoIf("Removed from blacklist: $formattedName")
            1
        } else {
            // The not-found message echoes the name exactly as typed, since there is no stored
            // spelling to use.
            MessageUtils.sendError(TranslationManager.tr("chat.blacklist.not_found", "name" to username))
            logger.infoIf("Attempted to remove non-existent player: $username")
            0
        }
    }

    /**
     * Reads the page and forwards it. listThrowers reads the same argument again itself, so the
     * forwarded value only matters as its fallback.
     */
    fun listThrowersWithPage(context: CommandContext<*>): Int {
        val page = context.getArgument("page", Int::class.javaObjectType)
        return listThrowers(context, page)
    }

    /**
     * Brigadier throws when a command has no "page" argument, and that exception is turned into
     * defaultPage. For example, a plain "list" shows page 1. The page number is not clamped here;
     * the manager's BlacklistPage decides what entries and totals come back for it.
     */
    fun listThrowers(context: CommandContext<*>, defaultPage: Int = 1): Int {
        val page: Int = try {
            context.getArgument("page", Int::class.javaObjectType)
        } catch (e: Exception) {
            defaultPage
        }

        val blacklistPage = ThrowerManager.listThrowers(page)

        // With no entries at all, only a hint naming the command prefix is shown, and the header,
        // rows and footer are skipped.
        if (blacklistPage.totalCount == 0) {
            MessageUtils.sendInfo(TranslationManager.tr("chat.blacklist.empty_hint", "prefix" to CommandRegistry.commandPrefix))
            return 1
        }

        // The header is a 10-wide gradient strike line, a space, then the navigation: the « arrow,
        // the "page X of Y" text and the » arrow.
        val strikethroughLine = MessageUtils.createGradientStrikethroughLine(10, 0x55FF55, 0x005700)
        val headerWithNav = class_2561.method_43473()
        headerWithNav.method_10852(strikethroughLine)
        headerWithNav.method_10852(class_2561.method_43470(" "))

        // The previous-page arrow is clickable only past page 1. On page 1 a grey, non-clickable «
        // keeps the header the same width.
        if (page > 1) {
            headerWithNav.method_10852(
                MessageUtils.createButton(
                    label = "«",
                    buttonColor = "§b§l",
                    hoverText = TranslationManager.tr("chat.list.previous_page.hover"),
                    commandToExecute = "${CommandRegistry.commandPrefix} list ${page - 1}"
                )
            )
        } else {
            headerWithNav.method_10852(class_2561.method_43470("§7§l«"))
        }

        headerWithNav.method_10852(class_2561.method_43470(" " + TranslationManager.tr("chat.list.page_info", "current" to page, "total" to blacklistPage.totalPages)))

        // The next-page arrow is clickable only while later pages exist. For example, page 3 of 3
        // gets the grey » instead of a button that would run "list 4".
        if (page < blacklistPage.totalPages) {
            headerWithNav.method_10852(
                MessageUtils.createButton(
                    label = "»",
                    buttonColor = "§b§l",
                    hoverText = TranslationManager.tr("chat.list.next_page.hover"),
                    commandToExecute = "${CommandRegistry.commandPrefix} list ${page + 1}"
                )
            )
        } else {
            headerWithNav.method_10852(class_2561.method_43470("§7§l»"))
        }

        MessageUtils.sendComponentWithoutIndicator(headerWithNav)
        MessageUtils.sendUnPrefixedMessageWithIndicator("")

        // Each row has three parts: a red [✖] button that runs the remove command for that name,
        // an [ℹ] button whose hover shows the name and reason and whose click runs "/pc <name> |
        // <reason>", and then the name in aqua.
        blacklistPage.entries.forEach { entry ->
            val line = class_2561.method_43470("§a§l─ ")
                .method_10852(
                    MessageUtils.createButton(
                        label = "[✖]",
                        buttonColor = "§c",
                        hoverText = TranslationManager.tr("chat.list.remove_hover", "name" to entry.name),
                        commandToExecute = "${CommandRegistry.commandPrefix} remove ${entry.name}"
                    )
                )
                .method_10852(class_2561.method_43470(" "))
                .method_10852(
                    MessageUtils.createButton(
                        label = "[ℹ]",
                        buttonColor = "§8",
                        hoverText = "§b➜ Name:\n§f${entry.name}\n\n§b➜ Reason:\n§b${entry.reason}",
                        commandToExecute = "/pc ${entry.name} | ${entry.reason}"
                    )
                )
                .method_10852(class_2561.method_43470(" "))
                .method_10852(class_2561.method_43470(" §b${entry.name}"))

            MessageUtils.sendComponentWithIndicator(line)
        }

        MessageUtils.sendUnPrefixedMessageWithIndicator("")

        // The scan shortcut appears only on the first page, not repeated on every page.
        if (page == 1) {
            val scan = class_2561.method_43470("§a§l─§f           §a")
                .method_10852(
                    MessageUtils.createButton(
                        label = TranslationManager.tr("chat.list.scan_button"),
                        buttonColor = "§a",
                        hoverText = TranslationManager.tr("chat.list.scan_button.hover"),
                        commandToExecute = "${CommandRegistry.commandPrefix} scan"
                    )
                )
            MessageUtils.sendComponentWithIndicator(scan)
        }

        // For example, page 3 with 4 entries and 24 in total gives "21 to 24".
        val showing = ((page - 1) * ThrowerManager.PAGE_SIZE) + 1
        // Taking the smaller value keeps the upper bound from going past totalCount, even when the
        // entry count and PAGE_SIZE would give a larger number.
        val showingEnd = minOf(showing + blacklistPage.entries.size - 1, blacklistPage.totalCount)

        // Two 15-wide halves share the colour 0x2AAB2A where they meet, so the gradient reads as
        // one sweep from light to dark around the "showing" text.
        val footerLeft = MessageUtils.createGradientStrikethroughLine(15, startColor = 0x55FF55, endColor = 0x2AAB2A)
        val footerRight = MessageUtils.createGradientStrikethroughLine(15, startColor = 0x2AAB2A, endColor = 0x005700)

        val footer = class_2561.method_43473()
            .method_10852(footerLeft)
            .method_10852(class_2561.method_43470(TranslationManager.tr("chat.list.showing", "from" to showing, "to" to showingEnd, "total" to blacklistPage.totalCount)))
            .method_10852(footerRight)

        MessageUtils.sendComponentWithoutIndicator(footer)

        return 1
    }

    /**
     * Returns 1 when a reason exists for the name and 0 when it does not. Both outcomes are sent
     * with the PUN indicator, not as error messages.
     */
    fun checkThrower(context: CommandContext<*>): Int {
        val username = context.getArgument("username", String::class.java)
        // Use the stored spelling of the name when it is already listed
        val formattedName = BlacklistManager.playersInfo.keys.firstOrNull { it.equals(username, ignoreCase = true) } ?: username
        // The presence of a reason is the membership test, so a name counts as listed only when
        // getThrowerReasonByName returns non-null.
        val reason = ThrowerManager.getThrowerReasonByName(username)

        return if (reason != null) {
            MessageUtils.sendMessageWithIndicator(TranslationManager.tr("chat.blacklist.found", "name" to formattedName, "reason" to reason), Indicators.PUN)
            logger.infoIf("Checked blacklist: $formattedName - Found with reason: $reason")
            1
        } else {
            MessageUtils.sendMessageWithIndicator(TranslationManager.tr("chat.blacklist.not_on_list", "name" to username), Indicators.PUN)
            logger.infoIf("Checked blacklist: $username - Not found")
            0
        }
    }

    /**
     * Returns 0 only when the list is empty. Otherwise it returns 1 right away, while the scan
     * runs in the background and reports when done.
     */
    fun scanThrowers(): Int {
        val entries = BlacklistManager.playersInfo

        if (entries.isEmpty()) {
            MessageUtils.sendError(TranslationManager.tr("chat.blacklist.empty"))
            logger.infoIf("Scan aborted: No entries")
            return 0
        }

        // The estimate assumes SCAN_RATE_LIMIT_MS (1.2 s) per entry, truncated to whole seconds. For
        // example, 7 entries gives 8.4, shown as "8s", and 50 entries gives 60, shown as "1min".
        val totalSeconds = (entries.size * Constants.SCAN_RATE_LIMIT_MS / 1000).toInt()
        val timeFormatted = formatDuration(totalSeconds)

        // Only the English plural suffix is worked out here and passed to the translation as a
        // parameter. One entry gives "", two or more give "s".
        val plural = if (entries.size > 1) "s" else ""
        MessageUtils.sendInfo(TranslationManager.tr("chat.scan.starting", "count" to entries.size, "plural" to plural, "time" to timeFormatted))
        logger.infoIf("Starting scan: ${entries.size} entries, estimated $timeFormatted")

        commandScope.launch {
            // The progress callback is invoked outside the client thread, so each update is posted
            // back with client.execute. Every update becomes its own chat line rather than editing
            // one line in place.
            val result = ThrowerManager.scanAll { current, total ->
                client.execute {
                    val progressBar = createProgressBar(current, total)
                    MessageUtils.sendInfo(progressBar)
                    logger.infoIf("Scan progress: $current/$total")
                }
            }

            client.execute {
                // When names changed, each old→new pair is listed in full. This differs from the
                // import path, which caps the list at five.
                if (result.updated > 0) {
                    MessageUtils.sendSuccess(TranslationManager.tr("chat.scan.complete_updated", "count" to result.updated))
                    result.nameChanges.forEach { (old, new) ->
                        MessageUtils.sendSuccess("  §a- §7$old §e→ §b$new", false)
                    }
                    logger.infoIf("Scan complete: ${result.updated} names updated")
                } else {
                    MessageUtils.sendSuccess(TranslationManager.tr("chat.scan.complete_none"))
                    logger.infoIf("Scan complete: No changes")
                }
            }
        }

        return 1
    }

    /**
     * Expects current between 0 and total, with total above zero. For example, current 7 of total
     * 20 gives 35%, 7 filled squares and 13 empty ones. 1 of 3 gives 33% and 6 filled squares,
     * since both values are truncated by toInt.
     */
    private fun createProgressBar(current: Int, total: Int): String {
        val percentage = ((current.toFloat() / total) * 100).toInt()
        val barLength = 20
        val filledLength = ((current.toFloat() / total) * barLength).toInt()

        val bar = buildString {
            append("§b[")
            append("§a")
            repeat(filledLength) { append("■") }
            append("§7")
            repeat(barLength - filledLength) { append("□") }
            append("§b]")
            append(" §e$percentage%")
            append(" §7($current/$total)")
        }

        return bar
    }

    /**
     * Picks the largest unit that fits and drops any zero remainder. For example, 45 gives "45s",
     * 60 gives "1min", 125 gives "2min 5s", 3600 gives "1h" and 3725 gives "1h 2min". Leftover
     * seconds are not shown once the value reaches an hour.
     */
    private fun formatDuration(seconds: Int): String {
        return when {
            seconds < 60 -> "${seconds}s"
            seconds < 3600 -> {
                val mins = seconds / 60
                val secs = seconds % 60
                if (secs == 0) "${mins}min" else "${mins}min ${secs}s"
            }
            else -> {
                val hours = seconds / 3600
                val mins = (seconds % 3600) / 60
                if (mins == 0) "${hours}h" else "${hours}h ${mins}min"
            }
        }
    }

    /**
     * The import itself runs synchronously on the calling thread; only the follow-up scan is
     * launched in the background. Returns 1 even when the import fails, and the failure is shown
     * in chat.
     */
    fun importThrowers(context: CommandContext<*>): Int {
        val filePath = context.getArgument("file", String::class.java)

        MessageUtils.sendInfo(TranslationManager.tr("chat.import.starting", "file" to filePath))

        val result = DataImporter.importFromJson(filePath)

        when (result) {
            is ImportResult.Success -> {
                MessageUtils.sendSuccess(TranslationManager.tr("chat.import.success", "added" to result.added, "skipped" to result.skipped))

                if (result.added > 0) {
                    MessageUtils.sendSuccess(TranslationManager.tr("chat.import.added_list"))
                    // At most ten imported names are listed. With 13 names, ten are shown, then a
                    // "more" line with count 3.
                    result.names.take(10).forEach { name ->
                        MessageUtils.sendUnPrefixedMessageWithIndicator("  §b$name")
                    }
                    if (result.names.size > 10) {
                        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.scan.more", "count" to (result.names.size - 10)))
                    }
                    MessageUtils.sendInfo(TranslationManager.tr("chat.scan.auto_starting"))
                    logger.infoIf("Starting auto-scan after import")

                    // The follow-up scan starts only when something was added, so an import that
                    // skipped every entry triggers no scan. It calls scanAll, the same scan the
                    // scan command uses.
                    commandScope.launch {
                        val scanResult = ThrowerManager.scanAll { current, total ->
                            client.execute {
                                val progressBar = createProgressBar(current, total)
                                MessageUtils.sendInfo(progressBar)
                                logger.infoIf("Auto-Scan progress: $current/$total")
                            }
                        }

                        client.execute {
                            if (scanResult.updated > 0) {
                                val plural = if (scanResult.updated > 1) "s" else ""
                                MessageUtils.sendSuccess(TranslationManager.tr("chat.scan.auto_complete_updated", "count" to scanResult.updated, "plural" to plural))
                                // At most five name changes are listed. With 8 changes, five are
                                // shown, then a "more" line with count 3. The headline count comes
                                // from scanResult.updated, while the overflow count comes from
                                // nameChanges.size.
                                scanResult.nameChanges.take(5).forEach { (old, new) ->
                                    MessageUtils.sendSuccess("  §7$old §e→ §b$new", false)
                                }
                                if (scanResult.nameChanges.size > 5) {
                                    MessageUtils.sendSuccess(TranslationManager.tr("chat.scan.more", "count" to (scanResult.nameChanges.size - 5)), false)
                                }
                                logger.infoIf("Auto-scan complete: ${scanResult.updated} names fixed")
                            } else {
                                MessageUtils.sendSuccess(TranslationManager.tr("chat.scan.auto_complete_none"))
                                logger.infoIf("Auto-scan complete: No changes needed")
                            }
                        }
                    }
                }

                logger.infoIf("Import complete: ${result.added} added, ${result.skipped} skipped")
            }
            is ImportResult.Error -> {
                MessageUtils.sendError(TranslationManager.tr("chat.import.failed", "error" to result.message))
                logger.error("Import failed ${result.message}")
            }
        }

        return 1
    }

    /**
     * Reads every value once at the start, then prints them as DEBUG-indicator lines in two
     * groups: party and blacklist state, then auto-requeue state under its own subheader.
     */
    fun showDebugInfo(): Int {
        // Falls back to "Unknown" when field_1724 or its name is null, and the leader falls back
        // to "None" when PartyListener has none.
        val playerName = client.field_1724?.method_5477()?.string ?: "Unknown"
        val leader = PartyListener.getLeader() ?: "None"
        val members = PartyListener.getMembers()
        val isLeader = PartyListener.isPartyLeader()
        val throwerCount = ThrowerManager.getThrowerCount()

        val headerLine = MessageUtils.createGradientHeaderLine("Debug Info", 12, 0x55FFFF, 0x0055AA, LineSide.LEFT)
        val footerLine = MessageUtils.createGradientStrikethroughLine(52, 0x55FFFF, 0x0055AA)

        MessageUtils.sendComponentWithoutIndicator(headerLine)
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.debug.player", "name" to playerName), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.debug.leader", "name" to leader), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(if (isLeader) TranslationManager.tr("chat.debug.is_leader.yes") else TranslationManager.tr("chat.debug.is_leader.no"), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.debug.members", "count" to members.size, "list" to members.joinToString(", ")), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.debug.throwers", "count" to throwerCount), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(if (ConfigManager.config.autoKickEnabled) TranslationManager.tr("chat.debug.auto_kick.enabled") else TranslationManager.tr("chat.debug.auto_kick.disabled"), Indicators.DEBUG)

        val autoRequeueHeader = MessageUtils.createGradientHeaderLine("AutoRequeue", 15, 0x55FFFF, 0x0055AA, LineSide.LEFT)
        MessageUtils.sendComponentWithIndicator(autoRequeueHeader, Indicators.DEBUG)

        MessageUtils.sendUnPrefixedMessageWithIndicator(if (ConfigManager.config.isAutoRequeueEnabled) TranslationManager.tr("chat.debug.requeue.enabled") else TranslationManager.tr("chat.debug.requeue.disabled"), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.debug.requeue.state", "state" to AutoRequeueManager.getCurrentState()), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(if (AutoRequeueManager.isInInstance) TranslationManager.tr("chat.debug.requeue.in_instance.yes") else TranslationManager.tr("chat.debug.requeue.in_instance.no"), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.debug.requeue.last_instance", "info" to AutoRequeueManager.getLastInstanceInfo()), Indicators.DEBUG)

        val downtimeList = AutoRequeueManager.getPlayersInDowntime()
        // The downtime line is printed only when the list is non-empty, so an empty list adds no
        // line at all.
        if (downtimeList.isNotEmpty()) {
            MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.debug.requeue.downtime", "players" to downtimeList), Indicators.DEBUG)
        }

        MessageUtils.sendComponentWithoutIndicator(footerLine)

        logger.infoIf("Debug info displayed - Leader: $leader, IsLeader: $isLeader, Members: $members")

        return 1
    }

    /**
     * Flips the flag and saves at once, so the change is written by saveConfig before the message
     * goes out. The status text is read after the flip, so it shows the new state.
     */
    fun toggleRequeue(): Int {
        val config = ConfigManager.config
        config.isAutoRequeueEnabled = !config.isAutoRequeueEnabled
        ConfigManager.saveConfig()

        val status = if (config.isAutoRequeueEnabled) "§aEnabled" else "§cDisabled"
        MessageUtils.sendMessageWithIndicator(TranslationManager.tr("chat.requeue.toggled", "status" to status), Indicators.PUNRED)
        logger.infoIf("Auto-Requeue toggled: ${config.isAutoRequeueEnabled}")

        return 1
    }

    /**
     * The status string is split on newlines, and each line is sent with its own PUNCYAN indicator
     * and bullet. An empty status still prints one bullet line, since splitting "" yields a single
     * empty element.
     */
    fun showRequeueStatus(): Int {
        val status = AutoRequeueManager.getStatus()

        MessageUtils.sendUnPrefixedMessageWithIndicator(TranslationManager.tr("chat.requeue.status_header"))
        status.split("\n").forEach { line ->
            MessageUtils.sendUnPrefixedMessageWithIndicator("§b§l─ $line", Indicators.PUNCYAN)
        }
        MessageUtils.sendUnPrefixedMessageWithIndicator("\u00a7b\u00a7l\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")

        return 1
    }

    fun cancelRequeueDowntime(): Int {
        AutoRequeueManager.cancelDowntime()
        // The success message is sent whatever cancelDowntime did, with no check for whether any
        // downtime was active.
        MessageUtils.sendSuccess(TranslationManager.tr("chat.requeue.downtime_cancelled"))
        return 1
    }

    /**
     * Sends no chat message of its own, so any feedback has to come from
     * AutoRequeueManager.forceRequeue.
     */
    fun forceRequeue(): Int {
        AutoRequeueManager.forceRequeue()
        return 1
    }
}
