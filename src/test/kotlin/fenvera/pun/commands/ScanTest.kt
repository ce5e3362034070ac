/*
 * Runs /pun scan on a two-entry blacklist and checks the progress lines, the rename report and the
 * rewritten file.
 */
package fenvera.pun.commands

import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import java.nio.file.Files
import java.nio.file.Path

class ScanTest {
    @Test fun scan(@TempDir dir: Path) {
        val file = Files.createDirectories(dir.resolve("config/PartyUnNoobifier")).resolve("blacklist.json")
        // NightOwlRunner under an old name; GoneGuy is unknown to the lookup and stays as it is.
        Files.writeString(file, """{"OldOwl": {"uuid": "c82362eb7b024b2b9b0b708a388b1327", "kickReason": "Threw"},
            "GoneGuy": {"uuid": "00000000000000000000000000000001", "kickReason": "Gone"}}""")
        Host.start(dir)
        Host.command("/pun scan")
        Host.waitChat("Scan complete! 1 name(s) updated:")
        // Progress advances one player at a time: 1/2 shows as 50% with 10 of 20 squares filled.
        assertEquals(listOf("Scanning 2 players, this takes about 2s...", "[■■■■■■■■■■□□□□□□□□□□] 50% (1/2)",
            "[■■■■■■■■■■■■■■■■■■■■] 100% (2/2)", "Scan complete! 1 name(s) updated:"), Host.chatLines.dropLast(1).map { it.substringAfter("» ") })
        assertTrue("OldOwl → NightOwlRunner" in Host.chatLines.last())
        // GoneGuy stays unchanged, while OldOwl becomes NightOwlRunner with the same UUID and
        // reason and is written after GoneGuy.
        assertEquals("""{"GoneGuy":{"uuid":"00000000000000000000000000000001","kickReason":"Gone"},"NightOwlRunner":{"uuid":"c82362eb7b024b2b9b0b708a388b1327","kickReason":"Threw"}}""",
            Json.parseToJsonElement(Files.readString(file)).toString())
    }
}
