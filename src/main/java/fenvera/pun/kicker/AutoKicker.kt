/*
 * Removes unwanted players from the party by sending chat commands, either for a blacklisted
 * player with a reason or for a player whose class is disallowed. Both entry points first check
 * party leadership through PartyListener. A non-leader only gets a warning with a button carrying
 * a prepared alert. For a leader, a coroutine on the shared IO scope may first post a filled-in
 * kick message to party chat, then issues the kick, and each command runs on the client thread
 * through execute. Once cleanup cancels that scope, later kicks are never carried out.
 */
package fenvera.pun.kicker

import fenvera.pun.config.ConfigManager
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.Indicators
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import fenvera.pun.utils.WarnHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310

@Environment(EnvType.CLIENT)
object AutoKicker {

    private val logger = PunLogger("PUN - AutoKicker")
    /**
     * A getter, so the client instance is fetched again on every access rather than stored.
     */
    private val client get() = class_310.method_1551()

    // Coroutine scope for async operations
    private val kickerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Auto-kick a thrower with delay
     */
    suspend fun kickThrower(username: String, reason: String?) {
        // Leadership is checked before anything else, so a non-leader never sees the kicking
        // message and no coroutine is launched.
        if (!PartyListener.isPartyLeader()) {
            WarnHelper.sendNotLeaderWithWarnButton(
                TranslationManager.tr("chat.kick.not_leader_thrower", "user" to username),
                username, "[PUN Manual Alert] $username is on my blacklist (Reason: ${reason ?: "No reason"}). Please review and kick if needed."
            )
            logger.infoIf("Would have kicked $username but not party leader (Leader: ${PartyListener.getLeader()})")
            return
        }

        MessageUtils.sendMessageWithIndicator(
            TranslationManager.tr("chat.kick.kicking_thrower", "user" to username, "reason" to (reason ?: "No reason")),
            Indicators.SUCCESS,
            true
        )
        logger.infoIf("Kicking thrower: $username (Reason: ${reason ?: "No reason"})")

        // launch returns at once, so kickThrower finishes before the reason message or the kick is
        // sent.
        kickerScope.launch {
            // Kick reason message
            if (ConfigManager.config.sendKickReason) {
                // With sendKickReason on, the reason goes out about 150 ms after launch and the
                // kick about 750 ms after launch; with it off, the kick goes out at about 600 ms.
                delay(150)
                // For example, the template "{user} kicked: {reason}" with username Bob and a null
                // reason becomes "Bob kicked: No reason".
                val kickMessage = ConfigManager.config.blacklistedLosersKickMessage
                    .replace("{user}", username)
                    .replace("{reason}", reason ?: "No reason")

                // Send to party chat on main thread
                client.execute {
                    // The pc prefix sends the text to party chat rather than to public chat.
                    ChatUtils.command("pc $kickMessage", "Kick reason for $username")
                }
            }

            // Wait before kicking
            delay(600)

            // Execute kick command
            client.execute {
                ChatUtils.command("p kick $username", "Kick thrower $username")
                logger.infoIf("Executed kick command for $username")
            }
        }
    }

    /**
     * Auto-kick a player who joined with a disallowed class
     */
    suspend fun kickByClass(username: String, playerClass: String) {
        if (!PartyListener.isPartyLeader()) {
            WarnHelper.sendNotLeaderWithWarnButton(
                TranslationManager.tr("chat.kick.not_leader_class", "user" to username, "class" to playerClass),
                username, "[PUN Manual Alert] $username joined with a disallowed class: $playerClass. Please review and kick if needed."
            )
            logger.infoIf("Would have kicked $username (class: $playerClass) but not party leader (Leader: ${PartyListener.getLeader()})")
            return
        }

        MessageUtils.sendMessageWithIndicator(
            TranslationManager.tr("chat.kick.kicking_class", "user" to username, "class" to playerClass),
            Indicators.SUCCESS,
            true
        )
        logger.infoIf("Kicking player: $username (Disallowed class: $playerClass)")

        kickerScope.launch {
            if (ConfigManager.config.sendKickReason) {
                delay(150)
                // This template only fills {user} and {class}, so a {reason} placeholder in it
                // stays as written.
                val kickMessage = ConfigManager.config.classKickMessage
                    .replace("{user}", username)
                    .replace("{class}", playerClass)

                client.execute {
                    ChatUtils.command("pc $kickMessage", "Kick reason for $username (class filter)")
                }
            }

            delay(600)

            client.execute {
                ChatUtils.command("p kick $username", "Kick $username (class: $playerClass)")
                logger.infoIf("Executed kick command for $username (class filter)")
            }
        }
    }

    // Clean up resources
    fun cleanup() {
        // A cancelled scope cannot be restarted, and any kick still waiting in a delay is dropped.
        kickerScope.cancel()
        logger.infoIf("AutoKicker coroutine scope cancelled")
    }
}
