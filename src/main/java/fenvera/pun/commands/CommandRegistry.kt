/*
 * Builds the client-side /pun command tree with Brigadier and registers it on the dispatcher it is
 * given, after first registering the hidden tree from InternalCommands. Each node hands its work
 * to MainCommands, or to UpdateNotifier for update checks, so this object only decides how input
 * is parsed. Each handler's return value becomes the command result, except for checkupdate, which
 * always returns 1.
 */
package fenvera.pun.commands

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType

import fenvera.pun.config.ConfigManager
import fenvera.pun.updater.UpdateNotifier

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource

/**
 * Fabric marks this object as client-only, which matches the FabricClientCommandSource type the
 * whole tree is built for.
 */
@Environment(EnvType.CLIENT)
object CommandRegistry {

    /**
     * Kept without the slash because Brigadier literals are matched without it. commandPrefix
     * adds the slash for text shown to players.
     */
    private const val COMMAND_PREFIX = "pun"

    /**
     * Recomputed on each access and yields "/pun", for help and chat text, while the literal
     * registered below stays without the slash.
     */
    val commandPrefix: String get() {
        return "/$COMMAND_PREFIX"
    }

    /**
     * Registers the internal tree and then the /pun tree; the two use different root literals, so
     * neither can shadow the other.
     */
    fun register(dispatcher: CommandDispatcher<FabricClientCommandSource>) {

        InternalCommands.register(dispatcher)

        // Every subcommand hangs off this one root. word() arguments stop at the first space.
        // greedyString() takes the rest of the line, spaces included, so a kick reason or an
        // import file path may contain spaces. The list page is integer(1), so "/pun list 0" is
        // rejected by Brigadier before any handler runs.
        dispatcher.register(
            ClientCommandManager.literal(COMMAND_PREFIX)

                // /pun → open config
                .executes {
                    MainCommands.openConfig()
                }

                .then(ClientCommandManager.literal("help")
                    .executes {
                        MainCommands.showHelp()
                    }
                )

                // /pun add <username>                → uses default kick reason from config
                // /pun add <username> <reason...>    → uses custom kick reason (greedy string)
                .then(ClientCommandManager.literal("add")
                    .then(ClientCommandManager.argument("username", StringArgumentType.word())
                        .executes { context ->
                            val defaultReason = ConfigManager.config.defaultKickReason
                            // The default reason is read from the config when the command runs,
                            // not when it is registered, so config changes apply at once;
                            // supplying any extra text takes the reason branch instead.
                            MainCommands.addThrower(context, defaultReason)
                        }
                        .then(ClientCommandManager.argument("reason", StringArgumentType.greedyString())
                            .executes { context ->
                                MainCommands.addThrowerWithReason(context)
                            }
                        )
                    )
                )

                // /pun remove <username>
                .then(ClientCommandManager.literal("remove")
                    .then(ClientCommandManager.argument("username", StringArgumentType.word())
                        .executes { context ->
                            MainCommands.removeThrower(context)
                        }
                    )
                )

                // /pun list              → page 1
                // /pun list <page>       → specific page
                .then(ClientCommandManager.literal("list")
                    .executes { context ->
                        MainCommands.listThrowers(context, defaultPage = 1)
                    }
                    .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                        .executes { context ->
                            MainCommands.listThrowersWithPage(context)
                        }
                    )
                )

                // /pun check <username>
                .then(ClientCommandManager.literal("check")
                    .then(ClientCommandManager.argument("username", StringArgumentType.word())
                        .executes { context ->
                            MainCommands.checkThrower(context)
                        }
                    )
                )

                // /pun scan
                .then(ClientCommandManager.literal("scan")
                    .executes {
                        MainCommands.scanThrowers()
                    }
                )


                // /pun import <file>
                .then(ClientCommandManager.literal("import")
                    .then(ClientCommandManager.argument("file", StringArgumentType.greedyString())
                        .executes { context ->
                            MainCommands.importThrowers(context)
                        }
                    )
                )

                // /pun debug
                .then(ClientCommandManager.literal("debug")
                    .executes {
                        MainCommands.showDebugInfo()
                    }
                )

                // /pun requeue        → toggle requeue on/off
                // /pun requeue cancelDT → cancel requeue during downtime
                .then(ClientCommandManager.literal("requeue")
                    .executes {
                        // With no further token, /pun requeue toggles; cancelDT is a separate
                        // child path, so "/pun requeue cancelDT" never runs the toggle.
                        MainCommands.toggleRequeue()
                    }
                    .then(ClientCommandManager.literal("cancelDT")
                        .executes {
                            MainCommands.cancelRequeueDowntime()
                        }
                    )
                )

                // /pun checkupdate
                .then(ClientCommandManager.literal("checkupdate")
                    .executes {
                        // The value of forceCheck is ignored; success is reported with 1 as soon
                        // as the call returns, whatever the check later finds.
                        UpdateNotifier.forceCheck()
                        1
                    }
                )
        )
    }
}
