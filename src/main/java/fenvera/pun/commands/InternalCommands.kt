/*
 * Registers a second client command root that the mod triggers itself rather than players typing
 * it. The action branch runs an ActionHandler entry by id and reports an expired action when that
 * fails. The admin branch is reachable only when TelemetryManager.isAdmin() is true and holds test
 * and maintenance operations. Rank refresh, re-authentication and the online-user lookup run in
 * GlobalScope coroutines, so they return 1 at once and report through chat later.
 * CommandRegistry.register calls register here before adding /pun.
 */
package fenvera.pun.commands

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType

import fenvera.pun.auth.AuthManager
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.ranks.RanksManager
import fenvera.pun.telemetry.TelemetryClient
import fenvera.pun.telemetry.TelemetryManager
import fenvera.pun.updater.UpdateInfo
import fenvera.pun.updater.UpdateNotifier
import fenvera.pun.utils.ActionHandler
import fenvera.pun.utils.MessageUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource

@Environment(EnvType.CLIENT)
object InternalCommands {

    /**
     * Stored without the slash because Brigadier matches literals without it; commandPrefix below
     * adds the slash for display.
     */
    private const val COMMAND_PREFIX = "internalcommandsforpun"

    val commandPrefix: String get() {
        return "/$COMMAND_PREFIX"
    }

    fun register(dispatcher: CommandDispatcher<FabricClientCommandSource>) {

        dispatcher.register(
            ClientCommandManager.literal(COMMAND_PREFIX)

                .then(ClientCommandManager.literal("whatIsThisCommand")
                    .executes {
                        MessageUtils.sendInfo("This is some hidden commands for the mod to work properly. It is not meant to be used by players.")
                        1
                    }
                )

                .then(ClientCommandManager.literal("action")
                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                        .executes { context ->
                            val id = context.getArgument("id", String::class.java)

                            // The id is a single word token. When execute returns false, a
                            // translated expired-action error is shown and the command returns 0
                            // instead of 1.
                            if(ActionHandler.execute(id))
                                1
                            else {
                                MessageUtils.sendError(TranslationManager.tr("chat.internal.action_expired"))
                                0
                            }
                        }
                    )
                )

                // Admin-only subcommands
                .then(ClientCommandManager.literal("admin")
                    .requires { TelemetryManager.isAdmin() }
                    .executes {
                        // Brigadier checks the requires predicate on this node when parsing and
                        // suggesting. Every admin subcommand is a child of this node, so a
                        // non-admin can neither run nor be offered any of them.
                        MessageUtils.sendSuccess("Zumba Cafew Cafew Carnaval")
                        1
                    }
                    .then(ClientCommandManager.literal("showUpdateNotification")
                        .executes {
                            val testChangelog = listOf(
                                "§a- Added cool feature",
                                "§c- Fixed bugs"
                            )
                            // A made-up update whose latest version is far above the current one,
                            // with a two-line changelog in § colour codes, lets the notification
                            // display be shown without a real release.
                            val dummyUpdate = UpdateInfo(
                                currentVersion = "0.4.0",
                                latestVersion = "9.9.9",
                                modrinthUrl = "https://modrinth.com/mod/partyunnoobifier",
                                githubUrl = "https://modrinth.com/mod/partyunnoobifier",
                                changelog = "This is a test changelog\n- Added cool feature\n- Fixed bugs",
                                formattedChangelog = testChangelog
                            )
                            UpdateNotifier.debugShowNotification(dummyUpdate)
                            1
                        }
                    )

                    .then(ClientCommandManager.literal("refreshRanks")
                        .executes {
                            // The refresh runs in a coroutine that the command does not wait for,
                            // so the info message and the result of 1 only mean the refresh was
                            // started.
                            GlobalScope.launch {
                                RanksManager.refresh()
                            }
                            MessageUtils.sendInfo("Refreshing ranks...")
                            1
                        }
                    )

                    .then(ClientCommandManager.literal("forceReAuth")
                        .executes {
                            // Same pattern as refreshRanks: re-authentication is launched and not
                            // awaited, so its success or failure is not reported here.
                            GlobalScope.launch {
                                AuthManager.forceReAuth()
                            }
                            MessageUtils.sendInfo("Forcing reauth...")
                            1
                        }
                    )

                    // /internalcommandsforpun admin online — fetch and display online PUN users
                    .then(ClientCommandManager.literal("online")
                        .executes {
                            // A null response is treated as a failed fetch and a count of 0 as
                            // nobody online. Otherwise a header built from response.count is
                            // followed by one line per entry in response.users. For example, a
                            // count of 2 with two users prints the header and then two
                            // name-and-version lines.
                            GlobalScope.launch {
                                val response = TelemetryClient.fetchOnlineUsers()
                                if (response == null) {
                                    MessageUtils.sendError("Failed to fetch online users")
                                } else if (response.count == 0) {
                                    MessageUtils.sendInfo("No PUN users online")
                                } else {
                                    MessageUtils.sendSuccess("§b${response.count}§a PUN user(s) online:")
                                    for (user in response.users) {
                                        MessageUtils.sendInfo(" §f${user.username} §7(v${user.modVersion})")
                                    }
                                }
                            }
                            // Returned before the fetch completes, so this result says nothing
                            // about whether any users were found.
                            1
                        }
                    )
                )

        )
    }
}
