/*
 * Checks auto-requeue after a finished run: the delay, the instance command chosen for each
 * entered instance, the completion lines that are ignored, downtime with reminders, mute and
 * ready, forced requeue when the party is short, and retries after Hypixel's cooldown reply. boot
 * sets a 300 ms requeue delay and a 100 ms reminder interval so waits stay short. party rebuilds a
 * party led by PunTester with the given other members, complete clears the duplicate guard and
 * sends a completion line, and requeues lists the requeue commands sent.
 */
package fenvera.pun.requeue

import fenvera.pun.config.ConfigManager
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.host.Host

class RequeueTest {
    companion object {
        @JvmStatic @BeforeAll fun boot() {
            Host.start(Files.createTempDirectory("pun"))
            ConfigManager.config.apply {
                isEnabled = true; telemetryPromptShown = true; isAutoRequeueEnabled = true
                requeueDelayMs = 300; downtimeReminderIntervalMs = 100
            }
            Host.join("mc.hypixel.net")
        }
    }

    private val four = arrayOf("Alice", "Bob", "Carl", "Dana")

    private fun party(vararg others: String) {
        Host.server("You left the party.")
        // An invite sent by PunTester makes a party that PunTester leads.
        Host.server("PunTester invited Zed to the party! They have 60 seconds to accept.")
        // The member line adds the other names, making the party size the count plus one.
        if (others.isNotEmpty()) Host.server("Party Members: " + others.joinToString(" ● ") + " ●")
        Host.clear()
    }

    // A completion line with the 5 s duplicate guard reset.
    private fun complete(line: String = "☠ Defeated Bonzo in 2m 10s") {
        // The static field is zeroed by reflection (setLong with null needs it static), so the 5 s
        // guard treats the previous completion as long past.
        AutoRequeueManager::class.java.getDeclaredField("lastGameCompletionTime").apply { isAccessible = true }.setLong(null, 0L)
        Host.server(line)
    }

    private fun requeues() = Host.sent.filter { it.startsWith("/instancerequeue") || it.startsWith("/joininstance") }

    @Test fun completionRequeuesAfterDelay() {
        party(*four)
        Host.server("PunTester entered The Catacombs, Floor VII!")
        complete()
        // Nothing is sent at once; the requeue waits out the 300 ms delay.
        assertTrue(requeues().isEmpty())
        assertEquals("/instancerequeue", Host.waitSent("/instancereq"))
    }

    @Test fun instanceCommandsAndIgnoredCompletions() {
        party(*four)
        Host.server("PunTester entered MM The Catacombs, Floor III!")
        // With a Warping line after the entry, the requeue goes out as /joininstance with the
        // instance's own name: MM Floor III gives MASTER_CATACOMBS_FLOOR_THREE.
        Host.server("Warping...")
        complete()
        Host.waitSent("/joininstance")
        assertEquals(listOf("/joininstance MASTER_CATACOMBS_FLOOR_THREE"), requeues())
        Host.clear()
        // None of these four completions may requeue: the first comes within the guard without a
        // reset, then one sent through party chat, one with dungeon requeue off, and one with
        // someone else leading.
        Host.server("☠ Defeated Bonzo in 2m 10s")
        complete("Party > Alice: ☠ Defeated Bonzo in 2m 10s")
        ConfigManager.config.isAutoRequeueDungeonsEnabled = false
        complete()
        ConfigManager.config.isAutoRequeueDungeonsEnabled = true
        Host.server("You have joined NightOwlRunner's party!")
        complete()
        // Three others plus PunTester make four, enough for Kuudra, where KUUDRA DOWN! counts as
        // the completion and Burning Tier maps to KUUDRA_BURNING.
        party("Alice", "Bob", "Carl")
        Host.server("PunTester entered Kuudra's Hollow, Burning Tier!")
        Host.server("Warping...")
        complete("KUUDRA DOWN!")
        Host.waitSent("/joininstance")
        assertEquals(listOf("/joininstance KUUDRA_BURNING"), requeues())
    }

    @Test fun downtimeRemindersMuteAndReady() {
        party(*four)
        Host.server("PunTester entered The Catacombs, Floor II!")
        // A !dt request before completion holds the requeue and starts reminders.
        Host.server("Party > [VIP] Alice: !dt food")
        complete()
        Host.waitChat("Waiting for everyone to be ready")
        assertTrue("/pc [Jarvis] Downtime requested by Alice. Please use !r or !ready when you're all set!" in Host.sent)
        // At 100 ms per reminder, four reminders go out before this note.
        Host.waitChat("Still waiting after 4 reminders.")
        // A bare r is answered with a reprimand, not taken as ready.
        Host.server("Party > [VIP] Alice: r")
        Host.waitSent("/pc [Jarvis] Alice, I clearly stated that you must use the !r command")
        assertTrue(Host.clickChat("[Mute]"))
        Host.waitChat("Reminders muted.")
        val reminders = Host.sent.count { it == "/pc [Jarvis] Waiting for Alice. Use !ready to start the run..." }
        Host.waitMs(300)
        // After muting, the reminder count stays the same over 300 ms.
        assertEquals(reminders, Host.sent.count { "Waiting for Alice" in it })
        assertTrue(requeues().isEmpty())
        // The requester's !r releases the hold and the requeue follows.
        Host.server("Party > [VIP] Alice: !r")
        Host.waitChat("Everyone is ready, requeueing!")
        assertTrue("/pc [Jarvis] Everyone's ready! Re-enabling Auto-Requeue..." in Host.sent)
        assertEquals("/instancerequeue", Host.waitSent("/instancereq"))
    }

    @Test fun forceRequeueStates() {
        // With no other members the party counts as none, so completion is cancelled and [Requeue
        // anyway] is offered.
        party()
        Host.server("PunTester entered The Catacombs, Floor IV!")
        complete()
        Host.waitChat("You are not in a party, requeue cancelled.")
        assertTrue(Host.clickChat("[Requeue anyway]"))
        Host.waitChat("Force requeue on, requeueing...")
        Host.waitSent("/instancerequeue")
        Host.clear()
        // force mode holds for the same floor, ends on another
        Host.server("PunTester entered The Catacombs, Floor IV!")
        complete()
        Host.waitSent("/instancerequeue")
        assertFalse(Host.chatLines.any { "cancelled" in it })
        // Entering another floor turns force mode off.
        Host.server("PunTester entered The Catacombs, Floor V!")
        Host.waitChat("Force requeue turned off (Entered different floor)")
        party("Alice", "Bob")
        // Two others plus PunTester is 3 of 5, so the requeue is cancelled.
        complete()
        Host.waitChat("Party not full (3/5), requeue cancelled.")
        Host.server("Carl joined the party.")
        // After the party has changed, the [Requeue anyway] click finds nothing pending and sends
        // nothing.
        assertTrue(Host.clickChat("[Requeue anyway]"))
        Host.waitChat("Nothing to force requeue right now.")
        assertTrue(requeues().isEmpty())
    }

    @Test fun throttleRetriesAndUndersizedSlotIsClicked() {
        party(*four)
        Host.server("PunTester entered The Catacombs, Floor I!")
        complete()
        // The throttle line must arrive while requeueing to be tied to the requeue.
        Host.waitUntil { AutoRequeueManager.getCurrentState() == "REQUEUING" }
        Host.server("Command Failed: This command is on cooldown! Try again in about a second!")
        // The cooldown reply makes the mod send the requeue again.
        Host.waitSent("/instancerequeue")
        Host.container("Undersized party!", listOf("Close", "§aUndersized party!"))
        // In the container named Undersized party! the mod clicks slot 1, the item named the same,
        // with button 2.
        assertTrue(Host.waitSent("[click container").endsWith("slot 1 button 2]"))
        // Two requeues within 2.5 s: the first and its retry after the throttle.
        Host.waitUntil(2500) { requeues() == listOf("/instancerequeue", "/instancerequeue") }
        // a throttle answering the command already sent retries it too
        Host.server("Command Failed: This command is on cooldown! Try again in about a second!")
        // The retry is sent once more, making three.
        Host.waitUntil(2500) { requeues().size == 3 }
    }
}
