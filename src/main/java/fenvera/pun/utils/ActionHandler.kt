/*
 * Keeps callbacks under short random ids so they can be run later by id. Registering stores an
 * entry and first purges entries older than the timeout. execute either consumes a one-shot entry
 * or leaves a retryable one in place, and runs it only while it is still fresh.
 */
package fenvera.pun.utils

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object ActionHandler {
    @Environment(EnvType.CLIENT)
    private data class PendingAction(
        val action: () -> Unit,
        val retryable: Boolean = false,
        val createdAt: Long = System.currentTimeMillis()
    )

    private val pendingActions = ConcurrentHashMap<String, PendingAction>()
    /**
     * 5 * 60 * 1000 = 300000 ms, so an entry created at t=0 can still run at t=300000 but not
     * after it.
     */
    private const val ACTION_TIMEOUT_MS = 5 * 60 * 1000L

    private fun cleanup() {
        val now = System.currentTimeMillis()
        pendingActions.entries.removeIf { now - it.value.createdAt > ACTION_TIMEOUT_MS }
    }

    fun register(action: () -> Unit): String {
        cleanup()
        // The id is the first 8 characters of a random UUID, and a repeated id replaces the stored
        // entry.
        val id = UUID.randomUUID().toString().take(8)
        pendingActions[id] = PendingAction(action)
        return id
    }

    fun registerRetryable(action: () -> Unit): String {
        cleanup()
        val id = UUID.randomUUID().toString().take(8)
        pendingActions[id] = PendingAction(action, retryable = true)
        return id
    }

    fun execute(id: String): Boolean {
        // Retryable actions stay registered; one-shot actions are consumed
        val pending = if (pendingActions[id]?.retryable == true) {
            pendingActions[id]
        } else {
            pendingActions.remove(id)
        } ?: return false

        // Expiry is checked here as well because cleanup only runs on register. The remove also
        // drops stale retryable entries.
        if (System.currentTimeMillis() - pending.createdAt > ACTION_TIMEOUT_MS) {
            pendingActions.remove(id)
            return false
        }

        pending.action()
        return true
    }

    fun clear() {
        pendingActions.clear()
    }
}
