package fenvera.pun

import fenvera.pun.auth.AuthManager
import fenvera.pun.commands.CommandRegistry
import fenvera.pun.config.BlacklistManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.friends.FriendsListener
import fenvera.pun.guild.GuildListener
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.party.PartyCommandListener
import fenvera.pun.party.PartyCommands
import fenvera.pun.party.PartyListener
import fenvera.pun.partyfinder.PartyFinderListener
import fenvera.pun.ranks.RanksManager
import fenvera.pun.requeue.RequeueListener
import fenvera.pun.telemetry.TelemetryManager
import fenvera.pun.telemetry.TelemetryOptInScreen
import fenvera.pun.updater.UpdateNotifier
import fenvera.pun.utils.HypixelDetector
import fenvera.pun.utils.PunLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents

@Environment(EnvType.CLIENT)
object PartyUnNoobifierClient : ClientModInitializer {

    private val logger = PunLogger("PUN - ClientModInitializer")

    // Holds the current server-scoped coroutine scope.
    // Recreated on each Hypixel JOIN and cancelled on DISCONNECT.
    private var syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onInitializeClient() {
        logger.info("Initializing PartyUnNoobifier Client...")

        // The blacklist loads first: it moves playersInfo out of config.json before loadConfig may
        // rewrite that file without it.
        BlacklistManager.load()
        ConfigManager.loadConfig()
        TranslationManager.init(ConfigManager.config.locale)
        logger.infoIf("Config loaded")

        // Register client commands
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            CommandRegistry.register(dispatcher)
        }
        logger.infoIf("Commands registered")

        AuthManager.initialize()

        ClientPlayConnectionEvents.JOIN.register { _, _, client ->
            HypixelDetector.onJoin()
            // Off Hypixel, none of the update, telemetry or sync work below runs.
            if (!HypixelDetector.isOnHypixel) return@register

            UpdateNotifier.onServerJoin()

            // Re-launch party commands coroutine scope
            PartyCommands.reLaunchScope()

            // Create a fresh scope; the previous one is cancelled on DISCONNECT.
            syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

            // Check admin/staff status
            TelemetryManager.fetchAdminStatus()

            // Show the opt-in telemetry prompt if it hasn't been shown yet.
            if (!ConfigManager.config.telemetryPromptShown) {
                // This runs on the IO pool, so the screen is opened through client.execute on the
                // client thread after a three-second wait. A disconnect before then cancels the
                // prompt.
                syncScope.launch {
                    delay(3000L)
                    client.execute { client.method_1507(TelemetryOptInScreen()) }
                }
            }

            // Sequentially sync server data on a single IO coroutine:
            // ranksData → friendList → guildList, then start telemetry.
            syncScope.launch {
                // Runs inline, so the friend sync waits for it to return. The delays then space
                // the later steps 5 s, 2 s and 1 s apart.
                RanksManager.initialize()

                delay(5000L)

                client.execute { FriendsListener.requestFriendListSync() }

                delay(2000L)

                client.execute { GuildListener.requestGuildListSync() }

                delay(1000L)

                TelemetryManager.start()
            }
        }

        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->

            HypixelDetector.onDisconnect()

            PartyCommands.cleanupScope()

            // Runs on every disconnect, even when the join was not on Hypixel and start never ran.
            TelemetryManager.stop()

            // Cancel all server-scoped sync coroutines
            syncScope.cancel()
        }
        logger.infoIf("Connection events registered")

        // Register listener for incoming messages
        ClientReceiveMessageEvents.ALLOW_GAME.register { message, overlay ->

            if (overlay || !HypixelDetector.isOnHypixel) return@register true

            // A false result hides the message and skips every listener after it, so this order
            // decides which listeners see it.
            if (!PartyListener.onChatMessage(message)) return@register false

            // The return value is ignored, so this listener can observe a message but never hide
            // it.
            PartyFinderListener.onChatMessage(message)

            RequeueListener.onChatMessage(message)

            if (!FriendsListener.onChatMessage(message)) return@register false

            if (!GuildListener.onChatMessage(message)) return@register false

            PartyCommandListener.onChatMessage(message)

            return@register true
        }
        logger.infoIf("Chat listener registered")

        logger.info("PartyUnNoobifier Client initialized successfully!")

    }
}
