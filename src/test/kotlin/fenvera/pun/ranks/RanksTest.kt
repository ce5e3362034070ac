/*
 * Checks the custom ranks added to chat lines and tab names: the inserted tag, its hover text, and
 * that the click and hover values of the surrounding server text survive. boot waits for the rank
 * list to load and for the join's update notice, so neither lands mid-test. chars flattens a text
 * into one (click, hover) pair per character so tests can assert styles by position; lit builds a
 * styled part, tab adds a tab entry, and ranksOff runs a block with ranks disabled.
 */
package fenvera.pun.ranks

import com.mojang.authlib.GameProfile
import fenvera.pun.config.ConfigManager
import java.nio.file.Files
import java.util.UUID
import net.minecraft.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import stubs.host.Host

class RanksTest {
    companion object {
        @BeforeAll @JvmStatic fun boot() {
            Host.start(Files.createTempDirectory("pun"))
            Host.join("mc.hypixel.net")
            Host.waitUntil { RanksManager.getAllPlayerNames().isNotEmpty() }
            Host.waitChat("→ 1.1.0") // the join's update notice, so that it can't land between a test's line and its check
        }

        // each character's (click, hover text), styles inherited as the client draws them
        fun chars(t: class_2561, c: class_2558? = null, h: class_2568? = null): List<Pair<class_2558?, String?>> {
            // A part without its own click value takes the one passed down from its parent, and
            // likewise for hover below.
            val cc = t.method_10866().method_10970() ?: c
            val hh = t.method_10866().method_10969() ?: h
            // The hover becomes a string only when it is a class_10613 carrying text; anything
            // else counts as null.
            val hover = (hh as? class_2568.class_10613)?.comp_3510()?.string
            // The part's own characters come first, then those of each part in method_10855, each
            // given this part's resolved values.
            return t.method_10851().string.map { cc to hover } + t.method_10855().flatMap { chars(it, cc, hh) }
        }

        fun lit(s: String, cmd: String, hover: String? = null) = class_2561.method_43470(s).method_10862(
            class_2583.field_24360.method_10958(class_2558.class_10609(cmd)).method_10949(hover?.let { class_2568.class_10613(class_2561.method_43470(it)) }))

        /**
         * Adds, on the client thread, an entry with a random UUID, the given profile name and the
         * given display text.
         */
        fun tab(profile: String, display: class_2561?) = Host.onClient { class_355().method_1918(class_640(GameProfile(UUID.randomUUID(), profile), display)) }

        fun ranksOff(block: () -> Unit) {
            ConfigManager.config.customRanksEnabled = false
            // finally turns ranks back on even when the block's assertion fails.
            try { block() } finally { ConfigManager.config.customRanksEnabled = true }
        }
    }

    @BeforeEach fun clear() = Host.clear()

    @Test fun chat() {
        Host.server("[MVP+] NightOwlRunner: gg")
        val line = Host.chat.last()
        assertEquals("[MVP+] [DEV] NightOwlRunner: gg", Host.plain(line))
        // Index 13 is the N of the name, after the 7 characters of [MVP+] plus a space and the 6
        // of [DEV] plus a space, so the name carries the developer hover.
        assertEquals("§6PUN Developer", chars(line)[13].second)
        ranksOff { Host.server("[MVP+] NightOwlRunner: gg") }
        assertEquals("[MVP+] NightOwlRunner: gg", Host.plain(Host.chat.last()))
        // With ranks off, no character carries a hover.
        assertTrue(chars(Host.chat.last()).all { it.second == null })
    }

    @Test fun splice() {
        // Two parts: » with click /a, then the rest with click /b and hover orig.
        Host.server(lit("» ", "/a").method_10852(lit("kuudranewbie & PunAdmin: hi", "/b", "orig")))
        val line = Host.chat.last()
        val s = Host.plain(line)
        // The lower-case name is given its proper case, and STAFF is inserted before the other
        // name.
        assertEquals("» KuudraNewbie & STAFF PunAdmin: hi", s)
        val c = chars(line)
        val a = class_2558.class_10609("/a")
        val b = class_2558.class_10609("/b")
        val cosmetic = "orig\n\n§7✹ Cosmetic by PUN"
        assertEquals(a to null, c[0])
        // Indices 2 to 13 are the 12 letters of KuudraNewbie: they keep /b and get the cosmetic
        // note appended below the original hover.
        for (i in 2..13) assertEquals(b to cosmetic, c[i])
        assertEquals(b to "orig", c[s.indexOf('&')])
        // The inserted STAFF tag carries the cosmetic hover while the name after it keeps the
        // original one.
        assertEquals(b to cosmetic, c[s.indexOf("STAFF")])
        assertEquals(b to "orig", c[s.indexOf("PunAdmin")])
        // Text after the names keeps the part's original style.
        assertEquals(b to "orig", c.last())
    }

    @Test fun tab() {
        val t = Host.tabName("NightOwlRunner")
        assertEquals("[DEV] NightOwlRunner", Host.plain(t))
        assertEquals("§6PUN Developer", chars(t)[0].second)
    }

    @Test fun tabRules() {
        assertEquals("STAFF PunAdmin", Host.plain(Host.tabName("PunAdmin")))
        // A cosmetic name keeps its text and gets the cosmetic hover.
        assertEquals("KuudraNewbie" to "§7✹ Cosmetic by PUN", Host.tabName("KuudraNewbie").let { Host.plain(it) to chars(it)[0].second })
        // A name with no rank stays unchanged.
        assertEquals("FreshSpawn", Host.plain(Host.tabName("FreshSpawn")))
        // Hypixel's "!" entries are found by the display name; the text around it keeps its style
        val t = tab("!B-a", lit("[VIP] PunAdmin ✦", "/x"))
        assertEquals("[VIP] STAFF PunAdmin ✦", Host.plain(t))
        // The first and last characters still carry /x, so the splice keeps the style on both
        // sides.
        assertEquals(class_2558.class_10609("/x"), chars(t).first().first)
        assertEquals(class_2558.class_10609("/x"), chars(t).last().first)
        ranksOff { assertEquals("NightOwlRunner", Host.plain(Host.tabName("NightOwlRunner"))) }
    }
}
