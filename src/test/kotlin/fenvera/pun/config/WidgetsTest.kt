/*
 * Drives config widgets through the host's screen stubs: a run-count widget mounted on a bare
 * screen, then the secrets, secrets-per-run, mode toggle and language dropdown of the /pun screen.
 * steps finds a widget by its shown label, acts on it and asserts that the next label appears, so
 * each step depends on the label the one before left. After the screen closes, the values it wrote
 * into the config are checked.
 */
package fenvera.pun.config

import fenvera.pun.config.widget.KuudraRunsWidget
import fenvera.pun.utils.RequiredKuudraRuns
import fenvera.pun.utils.RequiredKuudraRuns.*
import java.nio.file.Path
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_437
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host

class WidgetsTest {
    companion object {
        @JvmStatic @BeforeAll fun boot(@TempDir d: Path) = Host.start(d)
    }

    /**
     * Gives a 1-based position so that a missing label yields 0: indexOfFirst returns -1 on a miss
     * and the +1 turns it into 0, which callers test with > 0.
     */
    private fun n(label: String) = Host.screenItems().indexOfFirst { Host.plain(it.text) == label } + 1

    // Each step on the label shown: 0/1 click with that button, 2 scroll up, 3 scroll down; then the label expected.
    private fun steps(start: String, vararg s: Pair<Int, String>) = s.fold(start) { shown, (a, want) ->
        val i = n(shown)
        // The click or scroll must report it was handled; the shown label is the failure message.
        assertTrue(if (a < 2) Host.screenClick(i, a) else Host.screenScroll(i, if (a == 2) 1.0 else -1.0), shown)
        assertTrue(n(want) > 0, "$shown -> $want")
        want
    }

    @Test fun kuudraRunsWidgetCycles() {
        var runs = NONE
        // The getter and setter close over the local runs, so the test reads exactly what the
        // widget stored.
        val w = KuudraRunsWidget(0, 0, 200, 20, class_327(), class_2561.method_43470("Runs"), { runs }, { runs = it })
        // The widget is added from the anonymous screen's method_25426, run on the client thread.
        Host.onClient { Host.client.method_1507(object : class_437(class_2561.method_43470("W")) { override fun method_25426() { method_37063(w) } }) }
        // Button 0 steps forward (No Requirement to 100 Runs), button 1 steps back, and stepping
        // back from the first option wraps to the last, 1 000 Runs; scroll up moves forward and
        // scroll down back, so the final value is RUNS_1000.
        steps("No Requirement", 0 to "100 Runs", 1 to "No Requirement", 1 to "1 000 Runs", 2 to "No Requirement", 3 to "1 000 Runs")
        assertEquals(RUNS_1000, runs)
        Host.screenClose()
    }

    @Test fun secretsAndDropdownInScreen() {
        Host.command("/pun")
        Host.waitUntil { Host.screen != null }
        steps("No Requirement", 0 to "1 000 Secrets", 1 to "No Requirement", 1 to "20 000 Secrets", 2 to "No Requirement", 3 to "20 000 Secrets")
        // Clicking the mode toggle relabels it from S to S/R, swapping the secrets widget for the
        // per-run one.
        steps("S", 0 to "S/R")
        // Scrolling down from No Requirement wraps to 14 S/R, the last option; button 0 from No
        // Requirement gives 3 S/R, the value asserted at the end.
        steps("No Requirement", 3 to "14 S/R", 2 to "No Requirement", 0 to "3 S/R")
        steps("S/R", 0 to "S")
        // Switching back to S shows the total-secrets widget still at the 20 000 chosen earlier.
        assertTrue(n("20 000 Secrets") > 0)
        steps("Language: English ▼", 0 to "English")
        // A click on another widget while the dropdown is open only closes the list: the option
        // disappears and telemetry stays OFF.
        steps("Telemetry: OFF", 0 to "Language: English ▼")
        assertTrue(n("English") == 0 && n("Telemetry: OFF") > 0)
        // The arrow flips to ▲ when the list is open; choosing the option closes it again.
        steps("Language: English ▼", 0 to "Language: English ▲")
        steps("English", 0 to "Language: English ▼")
        assertTrue(Host.screenClick(n("Help translate the mod!")))
        assertEquals(listOf("https://translations.example/langs"), Host.opened)
        Host.screenClose()
        // Closing the screen leaves 20000 total and 3.0 per run in the shared config.
        assertEquals(20000, ConfigManager.config.dungeonsRequiredSecrets)
        assertEquals(3.0, ConfigManager.config.dungeonsRequiredSecretsPerRun)
    }
}
