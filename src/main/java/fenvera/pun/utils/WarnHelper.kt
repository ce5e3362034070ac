/*
 * Builds a warning line in chat whose button, when clicked, sends a party-chat command through
 * ChatUtils, with a description naming the user.
 */
package fenvera.pun.utils

import fenvera.pun.i18n.TranslationManager
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561

@Environment(EnvType.CLIENT)
object WarnHelper {
    /**
     * Shows message with a [Warn] button; a click posts warnMessage to party chat.
     */
    fun sendNotLeaderWithWarnButton(message: String, username: String, warnMessage: String) {
        val warn = MessageUtils.createActionButton(
            TranslationManager.tr("chat.warn.button"), "§e",
            TranslationManager.tr("chat.warn.button.hover", "user" to username)
        ) { ChatUtils.command("pc $warnMessage", "Warn party about $username") }
        // The line is the warning prefix, then the red message and a space, then the button, in
        // that order.
        val line = MessageUtils.getPrefixWithIndicatorColor(Indicators.WARNING).method_27661()
            .method_10852(class_2561.method_43470("§c$message "))
            .method_10852(warn)
        MessageUtils.sendComponentWithIndicator(line, Indicators.WARNING)
    }
}
