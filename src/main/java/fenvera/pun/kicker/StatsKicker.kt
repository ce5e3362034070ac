/*
 * Both checks read thresholds from the config, skip work when the threshold is zero or less, fetch
 * the player's stats JSON on the IO dispatcher and compare. Only a player below the threshold
 * reaches kick. The Boolean they return is true once the player has been acted on, whether kicked
 * or only reported to a non-leader, and false when the player passed or was not checked. The
 * delays are suspensions, so the caller's thread is not blocked while the kick is paced.
 */
package fenvera.pun.kicker

import fenvera.pun.config.ConfigManager
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.party.PartyCommands
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.Indicators
import fenvera.pun.utils.KuudraTier
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import fenvera.pun.utils.WarnHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310

/**
 * Kicks Party Finder joiners below the configured secrets or Kuudra runs. A failed stats fetch kicks nobody.
 */
@Environment(EnvType.CLIENT)
object StatsKicker {
    private val logger = PunLogger("PUN - StatsKicker")
    private val client get() = class_310.method_1551()

    /**
     * Kuudra tier value to its key in the API's kuudra.tiers.
     */
    private val TIER_KEYS = mapOf("t1" to "normal", "t2" to "hot", "t3" to "burning", "t4" to "fiery", "t5" to "infernal")

    suspend fun checkDungeonsSecrets(username: String, uuid: String, playerClass: String?): Boolean {
        val config = ConfigManager.config
        // A null class never matches, so the bypass needs a known class.
        if (config.dungeonsAllowMageBypass && playerClass.equals("mage", ignoreCase = true)) return false
        val perRun = config.dungeonsUseSecretsPerRun
        // Only the threshold of the chosen mode is checked, and this happens before any network
        // call.
        if (if (perRun) config.dungeonsRequiredSecretsPerRun <= 0.0 else config.dungeonsRequiredSecrets <= 0) return false

        val dungeons = fetchStats(uuid)?.get("dungeons")?.jsonObject ?: return false
        if (perRun) {
            // A missing or non-numeric ratio counts as 0.0, so with 5.0 required such a player is
            // kicked.
            val ratio = dungeons["secretsPerRun"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val required = config.dungeonsRequiredSecretsPerRun
            if (ratio >= required) return false
            // Rounded to one decimal in the default locale (4.26 becomes "4.3"), and the same
            // strings feed the alert, so chat and log agree.
            val args = arrayOf<Pair<String, Any>>("user" to username, "ratio" to "%.1f".format(ratio), "required" to "%.1f".format(required))
            return kick(username, "chat.kick.kicking_secrets_per_run", "chat.kick.not_leader_secrets_per_run", args,
                "$username has ${args[1].second} secrets per run (required: ${args[2].second})",
                config.dungeonsSecretsPerRunKickMessage)
        }
        val secrets = dungeons["secrets"]?.jsonPrimitive?.longOrNull ?: 0L
        val required = config.dungeonsRequiredSecrets
        if (secrets >= required) return false
        // The pair names are the placeholders filled in the translation and in the kick message.
        val args = arrayOf<Pair<String, Any>>("user" to username, "secrets" to secrets, "required" to required)
        return kick(username, "chat.kick.kicking_secrets", "chat.kick.not_leader_secrets", args,
            "$username has $secrets secrets (required: $required)", config.dungeonsSecretsKickMessage)
    }

    suspend fun checkKuudraRuns(username: String, uuid: String): Boolean {
        val config = ConfigManager.config
        val required = config.kuudraRequiredRuns
        if (required <= 0) return false
        val tier = KuudraTier.fromValue(config.kuudraRequiredTier)

        val stats = fetchStats(uuid) ?: return false
        val tiers = stats["kuudra"]?.jsonObject?.get("tiers")?.jsonObject
        // A missing tiers object, a missing tier entry or a non-integer value counts as 0 runs.
        fun runsOf(key: String?) = tiers?.get(key ?: "")?.jsonPrimitive?.intOrNull ?: 0
        // For ALL, the five tiers are summed: 3 normal and 2 hot runs with the rest absent gives
        // 5.
        val runs = if (tier == KuudraTier.ALL) TIER_KEYS.values.sumOf { runsOf(it) } else runsOf(TIER_KEYS[tier.value])
        if (runs >= required) return false

        val tierName = if (tier == KuudraTier.ALL) "total" else tier.value.uppercase()
        val args = arrayOf<Pair<String, Any>>("user" to username, "tier" to tierName, "runs" to runs, "required" to required)
        return kick(username, "chat.kick.kicking_kuudra", "chat.kick.not_leader_kuudra", args,
            "$username has $runs $tierName Kuudra runs (required: $required)", config.kuudraRunsKickMessage)
    }

    /**
     * AutoKicker's order: the warn button when not leader, else a notice, the reason, then the kick.
     * kickMessage placeholders are filled from args.
     */
    private suspend fun kick(
        username: String, noticeKey: String, notLeaderKey: String, args: Array<Pair<String, Any>>,
        alert: String, kickMessage: String
    ): Boolean {
        // Without leadership nothing is sent to the party, but true is still returned.
        if (!PartyListener.isPartyLeader()) {
            WarnHelper.sendNotLeaderWithWarnButton(
                TranslationManager.tr(notLeaderKey, *args), username,
                "[PUN Manual Alert] $alert. Please review and kick if needed."
            )
            logger.infoIf("Would have kicked $username but not party leader ($alert)")
            return true
        }

        MessageUtils.sendMessageWithIndicator(TranslationManager.tr(noticeKey, *args), Indicators.SUCCESS, true)
        logger.infoIf("Kicking $username: $alert")
        if (ConfigManager.config.sendKickReason) {
            // The reason is queued after 150 ms and the kick 600 ms after that, which keeps the
            // reason ahead of the kick; both commands go through client.execute.
            delay(150)
            // Placeholders are replaced as in tr: "{user} has {secrets}" with user abc and secrets
            // 12 becomes "abc has 12".
            val reason = args.fold(kickMessage) { text, (name, value) -> text.replace("{$name}", value.toString()) }
            client.execute { ChatUtils.command("pc $reason", "Kick reason for $username (stats)") }
        }
        delay(600)
        client.execute { ChatUtils.command("p kick $username", "Kick $username (stats)") }
        return true
    }

    /**
     * The PUN API's stats for the UUID (sent without dashes), or null on any failure.
     */
    private suspend fun fetchStats(uuid: String): JsonObject? = withContext(Dispatchers.IO) {
        // getOrThrow turns a failed Result into an exception, so runCatching collects it along
        // with thrown errors; both are logged and give null.
        runCatching { PartyCommands.fetchPlayerStats(uuid.replace("-", "")).getOrThrow() }
            .onFailure { logger.warn("Stats fetch for $uuid failed: ${it.message}") }
            .getOrNull()
    }
}
