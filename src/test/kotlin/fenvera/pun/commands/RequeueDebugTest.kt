/*
 * Checks /pun debug output after a series of server messages, and the /pun requeue toggle, which
 * is saved to config.json, together with a downtime that holds the requeue back until it is
 * cancelled. Setup writes a two-entry blacklist, enables the mod and joins Hypixel once for both
 * tests.
 */
package fenvera.pun.commands

import fenvera.pun.config.ConfigManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import java.nio.file.Files
import java.nio.file.Path

class RequeueDebugTest {
    companion object {
        @TempDir @JvmStatic lateinit var dir: Path
        @BeforeAll @JvmStatic fun boot() {
            Files.createDirectories(dir.resolve("config/PartyUnNoobifier"))
            Files.writeString(dir.resolve("config/PartyUnNoobifier/blacklist.json"), """{"A": {"uuid": "1", "kickReason": "x"}, "B": {"uuid": "2", "kickReason": "y"}}""")
            Host.start(dir)
            stubs.services.Services.latestVersion = "1.0.0"
            ConfigManager.config.isEnabled = true
            ConfigManager.config.telemetryPromptShown = true
            Host.join("mc.hypixel.net")
        }
        fun saved() = Files.readString(dir.resolve("config/PartyUnNoobifier/config.json"))
    }

    @Test fun debug() {
        ConfigManager.config.isAutoRequeueEnabled = true
        // Leaving a party, joining FreshSpawn's party, BulkRunner joining and entering Floor III
        // give the leader, the 2 members and the last instance F3 checked below.
        listOf("You left the party.", "You have joined FreshSpawn's party!", "BulkRunner joined the party.", "PunTester entered The Catacombs, Floor III!").forEach { Host.server(it) }
        Host.clear()
        Host.command("/pun debug")
        // Only lines containing ": " are compared; the 2 blacklisted players are A and B from
        // setup.
        assertEquals(listOf("Player: PunTester", "Party leader: FreshSpawn", "You are leader: No", "Members (2): FreshSpawn, BulkRunner",
            "Blacklisted players: 2", "Auto-Kick: Enabled", "Auto-Requeue: Enabled", "State: IDLE", "In instance: Yes", "Last instance: F3"),
            Host.chatLines.filter { ": " in it }.map { it.trim() })
    }

    @Test fun requeue() {
        ConfigManager.config.isAutoRequeueEnabled = false
        // Each /pun requeue flips the switch and saves it, here from false to true.
        Host.command("/pun requeue")
        Host.waitChat("Auto-Requeue: Enabled")
        assertTrue("\"isAutoRequeueEnabled\": true" in saved())
        // Makes PunTester leader of four, starts Floor VII, has Alpha ask for downtime with !dt
        // and then ends the run, so the requeue waits.
        listOf("You left the party.", "Party Leader: PunTester ●", "Party Members: Alpha ● Bravo ● BulkRunner ● FreshSpawn ●",
            "PunTester entered The Catacombs, Floor VII!", "Party > Alpha: !dt food", "☠ Defeated Maxor, Storm, Goldor, and Necron in 9m 54s").forEach { Host.server(it) }
        Host.waitChat("Waiting for everyone to be ready")
        assertTrue(Host.sent.any { it.startsWith("/pc [Jarvis] Downtime requested by Alpha") })
        Host.command("/pun requeue cancelDT")
        Host.waitChat("Downtime cancelled.")
        // Cancelling the downtime lets the requeue command go out.
        assertEquals("/instancerequeue", Host.waitSent("/instancerequeue"))
        Host.command("/pun requeue")
        Host.waitChat("Auto-Requeue: Disabled")
        assertTrue("\"isAutoRequeueEnabled\": false" in saved())
    }
}
