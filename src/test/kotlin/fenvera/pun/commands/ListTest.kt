/*
 * Checks /pun list paging over a seeded blacklist of 21 entries at 10 per page: the headers and
 * footers, the scan button on page 1, the « and » links, and the remove and info buttons on each
 * row.
 */
package fenvera.pun.commands

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import java.nio.file.Files
import java.nio.file.Path

class ListTest {
    companion object {
        @TempDir @JvmStatic lateinit var dir: Path
        val file: Path get() = dir.resolve("config/PartyUnNoobifier/blacklist.json")

        // 20 players a01..a20, then FreshSpawn alone on page 3.
        @BeforeAll @JvmStatic fun boot() {
            Files.createDirectories(file.parent)
            // joinToString opens with { and ends with a comma so that FreshSpawn and the closing
            // brace can follow; for it = 3 the member is a03, with a UUID of 31 zeros then 3, and
            // reason r3.
            Files.writeString(file, (1..20).joinToString(",", "{", ",") { "\"a%02d\": {\"uuid\": \"%032d\", \"kickReason\": \"r$it\"}".format(it, it) } +
                "\"FreshSpawn\": {\"uuid\": \"253c0ca160e44e5c8695e7f9055f547a\", \"kickReason\": \"Rage\"}}")
            Host.start(dir)
            Host.join("play.example.net")
        }

        fun page(cmd: () -> Unit): List<String> {
            val n = Host.chatLines.size
            cmd()
            return Host.chatLines.drop(n)
        }

        /**
         * Rows are the lines carrying both buttons, and the last word of each row is the name.
         */
        fun rows(lines: List<String>) = lines.filter { "[✖] [ℹ]" in it }.map { it.substringAfterLast(' ') }
    }

    @Test fun list() {
        val p1 = page { Host.command("/pun list") }
        assertTrue("Page 1/3" in p1[0])
        assertEquals((1..10).map { "a%02d".format(it) }, rows(p1))
        assertTrue(p1.any { "[Scan for name changes]" in it })
        assertTrue("Showing 1-10 of 21" in p1.last())
        val p2 = page { assertTrue(Host.clickChat("»")) }
        assertTrue("Page 2/3" in p2[0] && "Showing 11-20 of 21" in p2.last())
        assertFalse(p2.any { "[Scan" in it })
        Host.clickChat("[ℹ]")
        // An info click posts the name and reason to party chat.
        assertTrue("/pc a20 | r20" in Host.sent)
        Host.command("/pun list 3")
        Host.clickChat("[✖]")
        Host.waitChat("FreshSpawn was removed from the blacklist.")
        assertFalse("FreshSpawn" in Files.readString(file))
        // Re-adding keeps 21 entries for pageEdges, whichever test runs first.
        Host.command("/pun add FreshSpawn Rage")
        Host.waitChat("FreshSpawn was added")
    }

    @Test fun pageEdges() {
        Host.clear()
        val p3 = page { Host.command("/pun list 3") }
        assertEquals(listOf("FreshSpawn"), rows(p3))
        assertTrue("Page 3/3" in p3[0] && "Showing 21-21 of 21" in p3.last())
        // There is no » on the last page and no « on the first, so clickChat finds nothing there.
        assertFalse(Host.clickChat("»"))
        val p2 = page { assertTrue(Host.clickChat("«")) }
        assertEquals((11..20).map { "a%02d".format(it) }, rows(p2))
        Host.clear()
        Host.command("/pun list 1")
        assertFalse(Host.clickChat("«"))
    }
}
