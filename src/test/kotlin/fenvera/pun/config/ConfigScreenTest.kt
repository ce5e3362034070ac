/*
 * Drives the config screen by its visible labels, opened with /pun or from the mod menu, and
 * checks what it shows and what config.json holds once it is closed. Clicking a row changes its
 * value and label, rows hide together with the switch they depend on, and the language picker
 * relabels the screen at once.
 */
package fenvera.pun.config

import fenvera.pun.i18n.TranslationManager
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host

class ConfigScreenTest {
    companion object {
        lateinit var dir: Path

        @JvmStatic @BeforeAll fun boot(@TempDir d: Path) {
            dir = d
            Host.start(d)
        }
    }

    private fun cfg(k: String) = Json.parseToJsonElement(dir.resolve("config/PartyUnNoobifier/config.json").readText())
        .jsonObject[k]!!.jsonPrimitive.content

    /**
     * Returns the 1-based index of the first item whose plain text equals label, or 0 when none
     * does, because indexOfFirst gives -1.
     */
    private fun n(label: String) = Host.screenItems().indexOfFirst { Host.plain(it.text) == label } + 1
    private fun click(label: String) = assertTrue(Host.screenClick(n(label)), label)
    private fun open(cmd: Boolean) {
        if (cmd) Host.command("/pun") else Host.modMenu()
        Host.waitUntil { Host.screen != null }
    }

    @Test fun rowsEditValuesAndCloseSaves() {
        open(true)
        // Each label is the row's current text, so a click moves it on; for example, "Enable mod:
        // OFF" becomes "Enable mod: ON".
        listOf("Enable mod: OFF", "!stats: ON", "All tiers (total runs)", "Allow Mage: ON", "BP", "No Requirement", "S").forEach(::click)
        assertTrue(n("Enable mod: ON") > 0 && n("Allow Mage: OFF") > 0 && n("S/R") > 0)
        // Codes typed with & here are saved with §, as the prefix check below shows.
        assertTrue(Host.screenType(n("PUN » "), "&cP &7> "))
        assertTrue(Host.screenType(n("[Jarvis] {class} not allowed! Kicking {user}..."), "no {class}, {user}"))
        assertTrue(Host.screenClose())
        assertNull(Host.screen)
        mapOf(
            "isEnabled" to "true", "cmdStatsEnabled" to "false", "kuudraRequiredTier" to "t1", "mageAllowed" to "false",
            "dungeonsAllowMageBypass" to "false", "dungeonsRequiredSecrets" to "1000", "dungeonsUseSecretsPerRun" to "true",
            "prefix" to "§cP §7> ", "classKickMessage" to "no {class}, {user}"
        ).forEach { (k, v) -> assertEquals(v, cfg(k), k) }
    }

    @Test fun rowsHideWithTheirSwitchInModMenu() {
        ConfigManager.config.isAutoRequeueEnabled = false
        ConfigManager.config.partyCommandsEnabled = true
        open(false)
        // With Auto-Requeue off and party commands on, the Dungeons row is hidden and the
        // party-command rows are shown; the two clicks swap that.
        assertTrue(n("Dungeons: ON") == 0 && n("Friends only") > 0 && n("!warp") > 0)
        click("Auto-Requeue: OFF"); click("Party commands: ON")
        assertTrue(n("Dungeons: ON") > 0 && n("Kuudra: ON") > 0 && n("Friends only") == 0 && n("!warp") == 0)
        assertTrue(Host.screenClose())
        assertEquals("true", cfg("isAutoRequeueEnabled"))
        assertEquals("false", cfg("partyCommandsEnabled"))
    }

    @Test fun languageChoiceIsSavedAndTextsFollow() {
        ConfigManager.config.locale = "xx_xx"
        TranslationManager.setLocale("xx_xx")
        open(true)
        assertTrue(n("Allgemein") > 0 && n("General") == 0)
        click("Sprache: English ▼")
        // The open dropdown lists every SupportedLocale by its display name.
        TranslationManager.SupportedLocale.entries.forEach { assertTrue(n(it.displayName) > 0, it.displayName) }
        click("English")
        assertTrue(n("General") > 0 && n("Allgemein") == 0 && n("Language: English ▼") > 0)
        // The choice reaches the config at once, before the close that puts it in the file.
        assertEquals("en_us", ConfigManager.config.locale)
        assertTrue(Host.screenClose())
        assertEquals("en_us", cfg("locale"))
    }
}
