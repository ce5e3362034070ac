/*
 * Starts with no guild file, waits for the automatic /g list, feeds a guild list reply and checks
 * what lands in guild.json, then follows join, leave and kick lines. Tests run in method-name
 * order, so sync fills the file before tracked edits it.
 */
package fenvera.pun.guild

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import stubs.host.Host

@TestMethodOrder(MethodOrderer.MethodName::class)
class GuildTest {
    companion object {
        val file: Path = Files.createTempDirectory("pun").resolve("config/PartyUnNoobifier/guild.json")

        @BeforeAll @JvmStatic fun boot() {
            Host.start(file.parent.parent.parent)
            Host.join("mc.hypixel.net")
        }

        fun saved() = Files.readString(file).replace(Regex("\\s"), "")
        fun names() = Regex("\"username\":\"(\\w+)\"").findAll(saved()).map { it.groupValues[1] }.toList()
    }

    @BeforeEach fun clear() = Host.clear()

    @Test fun sync() {
        // Waits up to 12 s for the automatic guild request.
        Host.waitSent("/g list", 12000)
        Host.clear()
        listOf("-----------------------------------------------------", "Guild Name: Night Owls",
            "                 -- Guild Master --", "[MVP++] GuildBoss ●", "                 -- Guide --",
            "[MVP+] Alice ●  [VIP] Bob ●  Carl ●  Al ●", "Welcome to Hypixel SkyBlock!", "Total Members: 4").forEach { Host.server(it) }
        // a line that is no list entry is shown, and its words are no members
        assertEquals(listOf("Welcome to Hypixel SkyBlock!"), Host.chatLines)
        // The name is stored with its space; saved removes all whitespace, hence NightOwls.
        assertTrue(saved().startsWith("""{"guildName":"NightOwls""""))
        // Rank prefixes and ● markers are stripped from the entries, and members from the master
        // and guide sections are stored together.
        assertEquals(listOf("Alice", "Bob", "Carl", "GuildBoss"), names())
        Host.server("Online Members: 2")
        // The total line ends the reading of the reply, so a later Online Members line is shown
        // again.
        assertEquals("Online Members: 2", Host.chatLines.last())
    }

    @Test fun tracked() {
        Host.server("[VIP] Newbie joined the guild!")
        Host.server("Guild > Quiet joined.")
        assertTrue(names().containsAll(listOf("Newbie", "Quiet")))
        Host.server("[MVP+] newbie left the guild!")
        Host.server("[VIP] QUIET was kicked from the guild by [MVP++] GuildBoss!")
        // Leave and kick lines remove members whatever the case of the name.
        assertFalse(names().any { it in listOf("Newbie", "Quiet") })
        assertTrue("GuildBoss" in names())
        // Four guild lines stay visible: two joins, one leave and one kick.
        assertEquals(4, Host.chatLines.count { "uild" in it })
    }
}
