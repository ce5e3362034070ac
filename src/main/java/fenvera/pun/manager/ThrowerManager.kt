/*
 * Keeps the blacklist as a map from player name to PlayerInfo. Name lookups ignore case by
 * scanning the keys, and UUID lookups scan every value. Each change is followed by
 * BlacklistManager.save. addThrower and scanAll suspend on UuidResolver lookups and re-key an
 * entry when the looked-up name differs from the stored one.
 */
package fenvera.pun.manager

import fenvera.pun.config.BlacklistManager
import fenvera.pun.config.PlayerInfo
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.utils.Constants
import fenvera.pun.utils.PunLogger
import fenvera.pun.utils.UuidResolver
import kotlinx.coroutines.delay
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
sealed class AddResult {
    data class Added(val name: String) : AddResult()
    data class Updated(val name: String) : AddResult()
    data class Error(val message: String) : AddResult()
}

@Environment(EnvType.CLIENT)
data class ThrowerPage(val entries: List<ThrowerEntry>, val totalCount: Int, val totalPages: Int)

@Environment(EnvType.CLIENT)
data class ScanResult(val updated: Int, val nameChanges: List<Pair<String, String>>)

/**
 * Blacklist operations over BlacklistManager.playersInfo. UUIDs are compared without dashes and case.
 */
@Environment(EnvType.CLIENT)
object ThrowerManager {
    private val logger = PunLogger("PUN - ThrowerManager")
    const val PAGE_SIZE = 10

    private val players get() = BlacklistManager.playersInfo

    /**
     * For example "AB-12" and "ab12" normalise to the same value.
     */
    private fun norm(uuid: String) = uuid.replace("-", "").lowercase()

    /**
     * When several entries share a UUID, the first one found is used.
     */
    private fun keyOf(uuid: String) = players.entries.firstOrNull { norm(it.value.uuid) == norm(uuid) }?.key

    suspend fun addThrower(username: String, reason: String): AddResult {
        val profile = UuidResolver.lookup(username)
            ?: return AddResult.Error(TranslationManager.tr("chat.blacklist.lookup_failed", "name" to username))
        // A listed UUID is re-keyed under the player's current name.
        val oldKey = keyOf(profile.uuid)?.also { players.remove(it) }
        // The key and UUID come from the lookup, not from the typed name, and the reason replaces
        // any earlier one.
        players[profile.username] = PlayerInfo(profile.uuid, reason)
        BlacklistManager.save()
        logger.infoIf("${if (oldKey != null) "Updated" else "Added"} ${profile.username} (${profile.uuid})")
        return if (oldKey != null) AddResult.Updated(profile.username) else AddResult.Added(profile.username)
    }

    fun removeThrower(username: String): Boolean {
        val key = players.keys.firstOrNull { it.equals(username, ignoreCase = true) } ?: return false
        players.remove(key)
        BlacklistManager.save()
        return true
    }

    fun listThrowers(page: Int): ThrowerPage {
        val all = players.entries.sortedBy { it.key.lowercase() }
        // Pages start at 1, and anything lower acts as page 1. With 23 entries, page 3 drops 20
        // and shows 3, and totalPages is (23 + 9) / 10 = 3. An empty list still reports one page.
        val entries = all.drop((page - 1).coerceAtLeast(0) * PAGE_SIZE).take(PAGE_SIZE)
            .map { ThrowerEntry(it.value.uuid, it.key, it.value.kickReason) }
        return ThrowerPage(entries, all.size, ((all.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1))
    }

    fun getThrowerReasonByName(username: String): String? =
        players.entries.firstOrNull { it.key.equals(username, ignoreCase = true) }?.value?.kickReason

    fun isThrower(uuid: String): Boolean = keyOf(uuid) != null

    fun getThrowerReason(uuid: String): String? = keyOf(uuid)?.let { players[it]?.kickReason }

    fun getThrowerCount(): Int = players.size

    /**
     * Looks every listed UUID up, SCAN_RATE_LIMIT_MS apart, and re-keys renamed players.
     */
    suspend fun scanAll(onProgress: (Int, Int) -> Unit): ScanResult {
        // Iterating a copy lets the map change while delay suspends; the remove check below skips
        // entries that are already gone.
        val snapshot = players.toList()
        val changes = mutableListOf<Pair<String, String>>()
        snapshot.forEachIndexed { i, (name, info) ->
            if (i > 0) delay(Constants.SCAN_RATE_LIMIT_MS)
            val current = UuidResolver.lookup(info.uuid)?.username
            // A null lookup leaves the entry as it is.
            if (current != null && current != name && players.remove(name) != null) {
                players[current] = info
                changes += name to current
            }
            onProgress(i + 1, snapshot.size)
        }
        // Saves even when no name changed.
        BlacklistManager.save()
        return ScanResult(changes.size, changes)
    }
}
