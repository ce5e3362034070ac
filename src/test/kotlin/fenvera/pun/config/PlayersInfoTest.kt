/*
 * Starts from a config.json holding a playersInfo map and checks its move into blacklist.json,
 * that config.json keeps its other settings, and what happens when blacklist.json can't be written
 * or can't be read.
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
 * migrates must run first, because unwritableOrUnreadable replaces blacklist.json.
 */
@TestMethodOrder(MethodOrderer.MethodName::class)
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
        // NoUuid has no UUID and is dropped, while FreshSpawn keeps its UUID exactly as written.
        assertEquals("""{"FreshSpawn":{"uuid":"253C0CA160E44E5C8695E7F9055F547A","kickReason":"Left at Maxor"}}""", blacklist())
        val cfg = Json.parseToJsonElement(Files.readString(file("config.json"))).jsonObject
        assertFalse("playersInfo" in cfg || "secretsTrackerEnabled" in cfg)
        // autoKickEnabled survives the rewrite as false.
        assertEquals("false", cfg["autoKickEnabled"].toString())
        // The stored UUID (upper case, no dashes) matches the lookup's dashed lower-case one.
        Host.command("/pun add freshspawn Again")
        Host.waitChat("FreshSpawn is already blacklisted, reason updated to: Again")
        // The update rewrites the entry under the same key, with the lookup's dashed lower-case
        // UUID.
        assertEquals("""{"FreshSpawn":{"uuid":"253c0ca1-60e4-4e5c-8695-e7f9055f547a","kickReason":"Again"}}""", blacklist())
    }

    @Test fun unwritableOrUnreadable() {
        // blacklist.json links into a missing folder, so writing it fails: config.json keeps playersInfo
        Files.delete(file("blacklist.json"))
        Files.createSymbolicLink(file("blacklist.json"), dir.resolve("missing/blacklist.json"))
        Files.writeString(file("config.json"), """{"playersInfo": {"Keep": {"uuid": "1"}}}""")
        Host.onClient { BlacklistManager.load() }
        // The migration could not save, so playersInfo stays in config.json.
        assertTrue("Keep" in Files.readString(file("config.json")))
        // an unreadable blacklist.json is kept as blacklist.json.bak before the next save replaces it
        val broken = """{"Old": {"uuid": ["x"]}}"""
        Files.delete(file("blacklist.json"))
        Files.writeString(file("blacklist.json"), broken)
        Host.onClient { BlacklistManager.load() }
        Host.command("/pun add BulkRunner")
        // Waits until the add has been saved, and by then the old content must already be in the
        // .bak file.
        Host.waitUntil { "BulkRunner" in Files.readString(file("blacklist.json")) }
        assertEquals(broken, Files.readString(file("blacklist.json.bak")))
    }
}
