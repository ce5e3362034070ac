package fenvera.pun.config

import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import java.nio.file.Files
import java.nio.file.Path

class PlayersInfoTest {
    companion object {
        @TempDir @JvmStatic lateinit var dir: Path
        fun file(name: String): Path = dir.resolve("config/PartyUnNoobifier/$name")
        fun blacklist() = Json.parseToJsonElement(Files.readString(file("blacklist.json"))).toString()

        @BeforeAll @JvmStatic fun boot() {
            Files.createDirectories(file(""))
            Files.writeString(file("config.json"), """{"autoKickEnabled": false, "secretsTrackerEnabled": true, "playersInfo": {
                "FreshSpawn": {"uuid": "253C0CA160E44E5C8695E7F9055F547A", "kickReason": "Left at Maxor"}, "NoUuid": {"kickReason": "x"}}}""")
            Host.start(dir)
        }
    }

    @Test fun migrates() {
        assertEquals("""{"FreshSpawn":{"uuid":"253C0CA160E44E5C8695E7F9055F547A","kickReason":"Left at Maxor"}}""", blacklist())
        val cfg = Json.parseToJsonElement(Files.readString(file("config.json"))).jsonObject
        assertFalse("playersInfo" in cfg || "secretsTrackerEnabled" in cfg)
        assertEquals("false", cfg["autoKickEnabled"].toString())
        // The stored UUID (upper case, no dashes) matches the lookup's dashed lower-case one.
        Host.command("/pun add freshspawn Again")
        Host.waitChat("FreshSpawn is already blacklisted, reason updated to: Again")
        assertEquals("""{"FreshSpawn":{"uuid":"253c0ca1-60e4-4e5c-8695-e7f9055f547a","kickReason":"Again"}}""", blacklist())
    }
}
