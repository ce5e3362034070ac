/*
 * Checks update notices against a stubbed latest version on a host started in a temporary
 * directory. The first test expects a single notice across two joins, then /pun checkupdate
 * showing colored changelog lines and two link buttons that open their URLs in order; the second
 * expects the up-to-date message and probes the private isNewer by reflection.
 */
package fenvera.pun.updater

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import stubs.services.Services

class UpdateNotifierTest {
    companion object {
        @JvmStatic @BeforeAll fun boot(@TempDir d: Path) = Host.start(d)
    }

    @Test fun notifiesOnceOnJoinAndOnCheck() {
        Services.latestVersion = "1.1.0"
        Host.join("mc.hypixel.net")
        Host.waitChat("1.0.0 → 1.1.0")
        Host.leave(); Host.join("mc.hypixel.net"); Host.waitMs(300)
        // A second notice after the rejoin would make this count 2.
        assertEquals(1, Host.chatLines.count { "→ 1.1.0" in it })
        Host.clear()
        Host.command("/pun checkupdate")
        Host.waitChat("1.0.0 → 1.1.0")
        val raw = Host.chat.map { it.string }
        assertTrue(raw.any { "§a- Added Kuudra tier" in it } && raw.any { "§c- Fixed stats lookup" in it }, raw.toString())
        assertTrue(Host.clickChat("[Modrinth]") && Host.clickChat("[GitHub]"))
        assertEquals(listOf("https://modrinth.com/mod/partyunnoobifier", "https://github.com/example/partyunnoobifier"), Host.opened)
    }

    @Test fun upToDateAndVersionOrder() {
        Services.latestVersion = "1.0.0"
        Host.clear()
        Host.command("/pun checkupdate")
        Host.waitChat("You are running the latest version (1.0.0)")
        assertFalse(Host.chatLines.any { "new version" in it })
        Services.latestVersion = "1.1.0"
        val newer = UpdateNotifier::class.java.getDeclaredMethod("isNewer", String::class.java, String::class.java)
            .apply { isAccessible = true }
        fun n(a: String, b: String) = newer.invoke(UpdateNotifier, a, b) as Boolean
        assertTrue(n("1.10.0", "1.9.0"))
        assertFalse(n("1.9.0", "1.10.0"))
        assertFalse(n("1.2.0", "1.2.0"))
        // These expect a missing trailing part to count as no more than zero: 1.0.1 is newer than
        // 1.0, yet 1.0 is not newer than 1.0.0.
        assertTrue(n("1.0.1", "1.0"))
        assertFalse(n("1.0", "1.0.0"))
    }
}
