/*
 * Keeps the latest command with its description so that, when a throttle is reported, a warning
 * line with a retry button can send it again. registerCommand has to run before onThrottleDetected
 * for a button to appear, and cleanup empties the store.
 */
package fenvera.pun.utils

import fenvera.pun.i18n.TranslationManager
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561

/**
 * Remembers the last described command sent, so a "Woah slow down" can offer to send it again.
 */
@Environment(EnvType.CLIENT)
object ThrottleHandler {
    private val logger = PunLogger("PUN - ThrottleHandler")

    @Volatile private var lastCommand: Pair<String, String>? = null

    fun registerCommand(command: String, description: String) {
        lastCommand = command to description
    }

    fun onThrottleDetected() {
        // Before any registerCommand, or after cleanup, this only writes a log line and shows
        // nothing in chat.
        val (command, description) = lastCommand ?: run {
            logger.infoIf("Throttled, but no command was registered")
            return
        }
        logger.infoIf("Throttled: $description (/$command)")
        val retry = MessageUtils.createRetryableActionButton(
            TranslationManager.tr("chat.throttle.retry_button"), "§a",
            TranslationManager.tr("chat.throttle.retry_button.hover", "command" to "/$command")
        ) { ChatUtils.command(command, description) }
        val line = MessageUtils.getPrefixWithIndicatorColor(Indicators.WARNING).method_27661()
            .method_10852(class_2561.method_43470("§c" + TranslationManager.tr("chat.throttle.detected", "description" to description) + " "))
            .method_10852(retry)
        MessageUtils.sendComponentWithIndicator(line, Indicators.WARNING)
    }

    fun cleanup() {
        lastCommand = null
    }
}
