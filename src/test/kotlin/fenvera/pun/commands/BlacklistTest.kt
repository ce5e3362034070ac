/*
 * Drives /pun add, check and remove through the Host and reads blacklist.json to see what was
 * stored, including how names typed in different case map to a single entry.
 */
package fenvera.pun.commands

import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import java.nio.file.Files
import java.nio.file.Path

class BlacklistTest {
    companion object {
        @TempDir @JvmStatic lateinit var dir: Path
        @BeforeAll @JvmStatic fun boot() = Host.start(dir)
        /**
         * Looks a key up with its exact case and returns that entry as compact JSON, or null if it
         * is absent.
         */
        fun entry(name: String) = Json.parseToJsonElement(Files.readString(dir.resolve("config/PartyUnNoobifier/blacklist.json"))).jsonObject[name]?.toString()
    }

    @Test fun add() {
        Host.clear()
        Host.command("/pun add nightowlrunner Threw F7 twice")
        assertTrue("Looking up the player..." in Host.chatLines[0])
        Host.waitChat("NightOwlRunner was added to the blacklist. Reason: Threw F7 twice")
        // Typed in lower case, the player is stored under the name the lookup returned, with a
        // dashed UUID.
        assertEquals("""{"uuid":"c82362eb-7b02-4b2b-9b0b-708a388b1327","kickReason":"Threw F7 twice"}""", entry("NightOwlRunner"))
        Host.command("/pun add NIGHTOWLRUNNER")
        // A second add in another case updates the same entry; with no reason given, the reason
        // becomes "No reason given !".
        Host.waitChat("NightOwlRunner is already blacklisted, reason updated to: No reason given !")
        assertEquals("""{"uuid":"c82362eb-7b02-4b2b-9b0b-708a388b1327","kickReason":"No reason given !"}""", entry("NightOwlRunner"))
        assertNull(entry("NIGHTOWLRUNNER"))
        Host.command("/pun add NoSuchPlayer")
        // A failed lookup leaves that name out of the file.
        Host.waitChat("Couldn't look up NoSuchPlayer")
        assertNull(entry("NoSuchPlayer"))
    }

    @Test fun removeAndCheck() {
        Host.command("/pun add KuudraNewbie Left at P3")
        Host.waitChat("KuudraNewbie was added")
        Host.clear()
        // There are no waits here, so check and remove must answer at once; the last remove echoes
        // the name exactly as typed, since no entry matches.
        Host.command("/pun check kuudranewbie")
        Host.command("/pun remove KUUDRANEWBIE")
        assertNull(entry("KuudraNewbie"))
        Host.command("/pun check KuudraNewbie")
        Host.command("/pun remove kuudranewbie")
        assertEquals(listOf("KuudraNewbie is blacklisted. Reason: Left at P3", "KuudraNewbie was removed from the blacklist.",
            "KuudraNewbie is not on the blacklist.", "kuudranewbie is not on the blacklist."), Host.chatLines.map { it.substringAfter("» ") })
    }
}
