/*
 * Drives the telemetry opt-in prompt through a host started once in a temporary directory, after
 * forcing authentication and waiting until a JWT exists. answer resets both telemetry flags,
 * rejoins, waits for the prompt, checks that closing it returns false, then checks that a button
 * click closes it and saves the prompt flag; notAgain checks that a later join shows nothing.
 */
package fenvera.pun.telemetry

import fenvera.pun.auth.AuthManager
import fenvera.pun.config.ConfigManager
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host

class TelemetryTest {
    companion object {
        lateinit var dir: Path

        @JvmStatic @BeforeAll fun boot(@TempDir d: Path) {
            dir = d
            Host.start(d)
            AuthManager.forceReAuth()
            Host.waitUntil { AuthManager.validJwt != null }
        }
    }

    /**
     * Reads config.json from disk, so the checks see saved values; content gives booleans as the
     * text "true" or "false".
     */
    private fun cfg(k: String) = Json.parseToJsonElement(dir.resolve("config/PartyUnNoobifier/config.json").readText())
        .jsonObject[k]!!.jsonPrimitive.content

    private fun answer(button: String) {
        // Reset first so the prompt appears whatever order the tests run in.
        ConfigManager.config.telemetryEnabled = false
        ConfigManager.config.telemetryPromptShown = false
        Host.leave(); Host.join("mc.hypixel.net")
        Host.waitUntil(6000) { Host.screen is TelemetryOptInScreen }
        assertFalse(Host.screenClose())
        assertTrue(Host.screenClick(Host.find(button)))
        assertNull(Host.screen)
        assertEquals("true", cfg("telemetryPromptShown"))
    }

    private fun notAgain() {
        Host.leave(); Host.join("mc.hypixel.net"); Host.waitMs(3500)
        assertNull(Host.screen)
    }

    @Test fun acceptSendsHeartbeats() {
        answer("Accept")
        assertEquals("true", cfg("telemetryEnabled"))
        Host.waitUntil(2000) { TelemetryClient.fetchOnlineUsers()!!.users.any { it.username == "PunTester" && it.modVersion == "1.0.0" } }
        notAgain()
    }

    @Test fun declineOnlyRecords() {
        answer("Decline")
        assertEquals("false", cfg("telemetryEnabled"))
        notAgain()
    }
}
