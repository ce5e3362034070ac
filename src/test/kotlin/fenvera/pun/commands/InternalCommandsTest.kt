/*
 * Exercises /internalcommandsforpun as PunAdmin: the retry button after a throttle, the admin
 * subcommands once admin status is known, and ActionHandler actions that run once and then expire.
 * The first test builds its state step by step, so the order of its steps matters.
 */
package fenvera.pun.commands

import fenvera.pun.auth.AuthManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.telemetry.TelemetryManager
import fenvera.pun.utils.ActionHandler
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host

class InternalCommandsTest {
    companion object {
        @JvmStatic @BeforeAll fun boot(@TempDir d: Path) = Host.start(d, "PunAdmin", "e6396f7bb5204fa4bf26b9f521e5fce8")
    }

    private fun cmd(s: String) = Host.command("/internalcommandsforpun $s")

    @Test fun chatButtonsAndAdminSubtree() {
        cmd("whatIsThisCommand")
        Host.waitChat("not meant to be used by players")
        // At this point "admin online" is rejected as an incorrect argument.
        cmd("admin online")
        Host.waitChat("Incorrect argument for command")
        ConfigManager.config.isEnabled = true
        ConfigManager.config.telemetryPromptShown = true
        ConfigManager.config.telemetryEnabled = true
        AuthManager.forceReAuth()
        Host.join("mc.hypixel.net")
        // A queued party-finder message makes the mod send /pl, which is the command the throttle
        // warning then offers to retry.
        Host.server("Party Finder > Your party has been queued in the dungeon finder!")
        Host.waitSent("/pl")
        Host.server("Woah slow down, you're doing that too fast!")
        Host.waitChat("throttled")
        assertTrue(Host.clickChat("[Retry]") && Host.clickChat("[Retry]"))
        // The first /pl plus one per click makes 3, so the button keeps working after it has been
        // clicked.
        Host.waitUntil { Host.sent.count { it == "/pl" } == 3 }
        Host.waitUntil(15000) { TelemetryManager.isAdmin() }
        TelemetryManager.start()
        cmd("admin showUpdateNotification")
        Host.waitChat("0.4.0 → 9.9.9")
        cmd("admin refreshRanks")
        Host.waitChat("Refreshing ranks...")
        val old = AuthManager.validJwt!!
        cmd("admin forceReAuth")
        Host.waitChat("Forcing reauth...")
        // Only a token different from the old one proves that the reauth happened.
        Host.waitUntil { AuthManager.validJwt.let { it != null && it != old } }
        Host.waitUntil {
            // Polls with 300 ms between tries until PunAdmin's own entry is listed.
            cmd("admin online"); Host.waitMs(300)
            Host.chatLines.any { "PunAdmin (v1.0.0)" in it }
        }
        assertTrue(Host.chatLines.any { "1 PUN user(s) online" in it })
    }

    @Test fun actionsRunOnceAndExpire() {
        var runs = 0
        val once = ActionHandler.register { runs++ }
        val old = ActionHandler.register { runs += 10 }
        val pending = ActionHandler::class.java.getDeclaredField("pendingActions").apply { isAccessible = true }.get(null) as Map<*, *>
        // Moves the second action's createdAt 301,000 ms into the past, which the handler treats
        // as expired.
        pending[old]!!.let { a -> a.javaClass.getDeclaredField("createdAt").apply { isAccessible = true }.setLong(a, System.currentTimeMillis() - 301_000) }
        Host.clear()
        // The first "once" runs; its repeat, the aged id and the unknown id all answer as expired,
        // giving 3 expired lines and runs = 1, so the +10 never ran.
        listOf(once, once, old, "nosuchid").forEach { cmd("action $it") }
        Host.flush()
        assertEquals(1, runs)
        assertEquals(3, Host.chatLines.count { "This button has expired." in it })
        assertFalse(pending.containsKey(old))
    }
}
