/*
 * Imports a JSON file of players with /pun import and checks the chat report, the file that is
 * written and the name scan that follows. The blacklist is seeded with PunAdmin before start, so
 * an entry whose UUID matches it in any case or dash form is skipped.
 */
package fenvera.pun.commands

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import java.nio.file.Files
import java.nio.file.Path

class ImportTest {
    companion object {
        @TempDir @JvmStatic lateinit var dir: Path
        fun file(name: String): Path = dir.resolve("config/PartyUnNoobifier/$name")
        fun entry(name: String, uuid: String) = """"$name": {"uuid": "$uuid", "kickReason": "Imported"}"""
        const val ADMIN = "e6396f7bb5204fa4bf26b9f521e5fce8"

        /**
         * This is written before Host.start so that the seeded entry is loaded at start.
         */
        @BeforeAll @JvmStatic fun boot() {
            Files.createDirectories(file(""))
            Files.writeString(file("blacklist.json"), "{${entry("PunAdmin", ADMIN)}}")
            Host.start(dir)
        }
    }

    @Test fun import() {
        // BulkOld is BulkRunner under an old name; Admin2 is PunAdmin's UUID dashed and in upper case.
        Files.writeString(file("list.json"), "{${entry("FreshSpawn", "253c0ca160e44e5c8695e7f9055f547a")}, ${entry("BulkOld", "ab46535e56154b61a53b7b02d5d13e86")}, " +
            "${entry("Admin2", "E6396F7B-B520-4FA4-BF26-B9F521E5FCE8")}}")
        Host.clear()
        Host.command("/pun import list.json")
        Host.waitChat("Auto-scan complete! 1 name updated:")
        // FreshSpawn and BulkOld are added and Admin2 is skipped; the scan then covers 3 players,
        // and 1/3 shows as 33% with 6 of 20 squares filled.
        assertEquals(listOf("Importing from list.json...", "Import done: 2 added, 1 skipped.", "Added players:", "FreshSpawn", "BulkOld",
            "Scanning the blacklist for name changes...", "[■■■■■■□□□□□□□□□□□□□□] 33% (1/3)"), Host.chatLines.take(7).map { it.substringAfter("» ").trim() })
        assertTrue("BulkOld → BulkRunner" in Host.chatLines.last())
        val text = Files.readString(file("blacklist.json"))
        // BulkOld was renamed in the file, and Admin2 was never written.
        assertTrue("\"BulkRunner\"" in text && "\"FreshSpawn\"" in text && "Admin2" !in text)
    }

    @Test fun nothingNewOrErrors() {
        Files.writeString(file("known.json"), "{${entry("Admin3", ADMIN.uppercase())}}")
        Files.writeString(file("bad.json"), "{oops")
        Host.clear()
        Host.command("/pun import known.json")
        Host.command("/pun import nope.json")
        Host.command("/pun import bad.json")
        val lines = Host.chatLines.map { it.substringAfter("» ") }
        assertEquals("Import done: 0 added, 1 skipped.", lines[1])
        assertTrue(lines[3].startsWith("Import failed: File not found: ") && lines[3].endsWith("nope.json"))
        assertTrue(lines[5].startsWith("Import failed: Couldn't read ") && "bad.json" in lines[5])
        // Each import gives two lines, a start line and a result; six in all means no scan runs
        // when nothing is added or when the import fails.
        assertEquals(6, lines.size)
    }
}
