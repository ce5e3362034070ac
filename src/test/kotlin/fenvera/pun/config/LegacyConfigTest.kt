/*
 * Starts from an old config.json with parallel thrower lists and checks that they move into
 * blacklist.json and leave config.json, while a blacklist that can't be written leaves the old
 * lists in place.
 */
package fenvera.pun.config

import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import java.nio.file.Files
import java.nio.file.Path

/**
 * MethodName order runs migrates before unwritableBlacklist, which replaces blacklist.json.
 */
@TestMethodOrder(MethodOrderer.MethodName::class)
class LegacyConfigTest {
    companion object {
        @TempDir @JvmStatic lateinit var dir: Path
        fun file(name: String): Path = dir.resolve("config/PartyUnNoobifier/$name")

        @BeforeAll @JvmStatic fun boot() {
            Files.createDirectories(file(""))
            // Three throwers, two names, one reason: only the first entry is complete.
            Files.writeString(file("config.json"), """{"throwers": ["C82362EB7B024B2B9B0B708A388B1327", "253c0ca160e44e5c8695e7f9055f547a", "x"],
                "throwerNames": ["NightOwlRunner", "FreshSpawn"], "reasons": ["Threw F7"], "defaultKickReason": "Bye", "secretsTrackerEnabled": true}""")
            Host.start(dir)
        }
    }

    @Test fun migrates() {
        // Only index 0 has a UUID, a name and a reason, and both its name and its UUID come out in
        // lower case.
        assertEquals("""{"nightowlrunner":{"uuid":"c82362eb7b024b2b9b0b708a388b1327","kickReason":"Threw F7"}}""",
            Json.parseToJsonElement(Files.readString(file("blacklist.json"))).toString())
        val cfg = Json.parseToJsonElement(Files.readString(file("config.json"))).jsonObject
        assertEquals("Bye", cfg["defaultKickReason"]!!.jsonPrimitive.content)
        // Every legacy key is removed from config.json.
        assertEquals(listOf<String>(), listOf("throwers", "throwerNames", "reasons", "secretsTrackerEnabled").filter { it in cfg })
        Host.command("/pun check NightOwlRunner")
        // check answers with the stored lower-case name.
        Host.waitChat("nightowlrunner is blacklisted. Reason: Threw F7")
    }

    @Test fun unwritableBlacklist() {
        // blacklist.json links into a missing folder, so writing it fails: config.json keeps its legacy lists
        Files.delete(file("blacklist.json"))
        Files.createSymbolicLink(file("blacklist.json"), dir.resolve("missing/blacklist.json"))
        Files.writeString(file("config.json"), """{"throwers": ["1"], "throwerNames": ["Keep"], "reasons": ["x"]}""")
        // loadConfig runs on the client thread after the legacy lists have been written again.
        Host.onClient { ConfigManager.loadConfig() }
        assertTrue("\"throwerNames\"" in Files.readString(file("config.json")))
    }
}
