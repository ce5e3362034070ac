/*
 * Checks the commands party members type in party chat: which lines trigger them, the server
 * command or party reply each one sends, the fuzzy !kick name match, the !stats summary, and who
 * may use commands. boot seeds one friend and turns the mod on; reset puts every command setting
 * back and rebuilds a party led by PunTester, so no test depends on another. pc feeds one party
 * chat line and returns what was sent, dropping /f list requests from the friend sync, which can
 * fire at any time.
 */
package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import java.nio.file.Files
import kotlinx.serialization.json.*
import net.minecraft.class_2338
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.host.Host

class PartyCommandsTest {
    companion object {
        @JvmStatic @BeforeAll fun boot() {
            val dir = Files.createTempDirectory("pun")
            val cfg = Files.createDirectories(dir.resolve("config/PartyUnNoobifier"))
            Files.writeString(cfg.resolve("friends.json"), """[{"nickname":"KuudraNewbie"}]""")
            Host.start(dir)
            ConfigManager.config.apply { isEnabled = true; telemetryPromptShown = true }
            Host.join("mc.hypixel.net")
        }
    }

    @BeforeEach fun reset() {
        ConfigManager.config.apply {
            partyCommandCooldownMs = 0; partyCommandWhitelistOnly = false; partyCommandBlacklist.clear()
            partyCommandWhitelist.clear(); cmdWarpEnabled = true; partyCommandsEnabled = true
        }
        lead("PunTester")
    }

    private fun lead(name: String) {
        // Leaving first clears the old party so the join sets a fresh leader.
        Host.server("You left the party.")
        Host.server("You have joined $name's party!")
        Host.clear()
    }

    // A party chat line from [who]; answers what it sent to the server.
    private fun pc(text: String, who: String = "NightOwlRunner"): List<String> {
        Host.clear()
        Host.server("Party > [MVP+] $who: $text")
        return Host.sent.filter { !it.startsWith("/f list") }
    }

    @Test fun warpFromPartyChat() {
        // A line with § colour codes still triggers the command.
        Host.server("§9Party §8> §b[MVP+] NightOwlRunner§f: !warp")
        assertEquals("/p warp", Host.waitSent("/p warp"))
    }

    @Test fun commandsSendTheirServerCommands() {
        Host.client.field_1724.pos = class_2338(12, 64, -5)
        // Each line maps to its single expected command, or to nothing for null: !ALLINV shows
        // that command names ignore case, !loc reports the block position set on field_1724 above,
        // and hello !warp shows the command must open the message.
        mapOf("!pt" to "/p transfer NightOwlRunner", "!ALLINV" to "/p settings allinvite", "!inv Foo" to "/p invite Foo",
            "!inv" to "/pc PUN > Usage: !inv <player>", "!loc" to "/pc X: 12, Y: 64, Z: -5", "!f3" to "/joindungeon CATACOMBS 3",
            "!m7" to "/joindungeon MASTER_CATACOMBS 7", "!t1" to "/joininstance kuudra_normal", "!t5" to "/joininstance kuudra_infernal",
            "!kickoffline" to "/p kickoffline", "!help pt" to "/pc PUN > !pt - Transfers party leader to the command sender",
            "!help nope" to "/pc PUN > Unknown command: nope", "!nope" to null, "hello !warp" to null
        ).forEach { (text, cmd) -> assertEquals(listOfNotNull(cmd), pc(text), text) }
        // With warp disabled, !warp gets no reply at all, while !help warp says it is disabled.
        ConfigManager.config.cmdWarpEnabled = false
        assertTrue(pc("!warp").isEmpty())
        assertEquals(listOf("/pc PUN > Command disabled"), pc("!help warp"))
        // !help sends a summary line first, then a second hint line that may arrive later, hence
        // waitSent.
        assertTrue(pc("!help")[0].startsWith("/pc PartyUnNoobifier > !pt, !allinv, !kick, !inv, !loc, !f1-7, !m1-7, !t1-5, !stats"))
        assertEquals("/pc Type !help <cmd> for details", Host.waitSent("Type !help"))
    }

    @Test fun kickSmartMatch() {
        // The member line fills the member list that !kick matches against.
        Host.server("Party Members: BulkRunner ● Bulk ● Midnight ● NightOwlRunner ● KuudraNewbie ●")
        // Traced matches: bulk picks the exact name Bulk over BulkRunner; NIGHT picks
        // NightOwlRunner, whose name starts with it, over Midnight, which only contains it; owl
        // matches inside a name; kudranewbie is one letter off KuudraNewbie and still matches.
        mapOf("bulk" to "/p kick Bulk", "NIGHT" to "/p kick NightOwlRunner", "owl" to "/p kick NightOwlRunner",
            "kudranewbie" to "/p kick KuudraNewbie", "zzzzzzzzzz" to "/pc PUN > No matching player found for: zzzzzzzzzz"
        ).forEach { (arg, cmd) -> assertEquals(listOf(cmd), pc("!kick $arg"), arg) }
        assertEquals(listOf("/pc PUN > Usage: !kick <player>"), pc("!kick"))
    }

    @Test fun statsSummary() {
        Host.server("[VIP] KuudraNewbie joined the party.")
        // Lookups finish later, so each reply is awaited; the summary shows levels, secrets
        // shortened with k, secrets per run, the class, and T5 runs only where present, and names
        // are shown in the case the stats give.
        mapOf("NightOwlRunner" to "[NightOwlRunner] Cata 50 | 118.9k secrets (13.7 S/R) | Mage 50 | T5: 410",
            "freshspawn" to "[FreshSpawn] Cata 9 | 140 secrets (1.2 S/R) | Bers 9",
            "kuudra" to "[KuudraNewbie] Cata 40 | 35.2k secrets (9.1 S/R) | Arch 40", "nobody" to "Player not found: nobody"
        ).forEach { (arg, out) -> pc("!stats $arg"); assertEquals("/pc PUN > $out", Host.waitSent("/pc PUN")) }
        val big = Json.parseToJsonElement("""{"dungeons":{"secrets":2500000,"classes":{"tank":3}}}""").jsonObject
        // Trace: 2500000 secrets becomes 2.5M, no run count gives 0.0 S/R, a missing catacombs
        // level gives Cata 0, and the class tank with level 3 becomes Tank 3.
        assertEquals("[X] Cata 0 | 2.5M secrets (0.0 S/R) | Tank 3", PartyCommands.formatStatsSummary("X", big))
    }

    @Test fun whoMayCommand() {
        assertEquals(1, pc("!loc").size)
        // The lower-case blacklist entry blocks the capitalised sender.
        ConfigManager.config.partyCommandBlacklist.add("nightowlrunner")
        assertTrue(pc("!loc").isEmpty())
        ConfigManager.config.apply { partyCommandBlacklist.clear(); partyCommandWhitelistOnly = true }
        // In whitelist-only mode an unlisted sender is ignored, but the seeded friend and the
        // party leader still pass.
        assertTrue(pc("!warp").isEmpty())
        assertEquals(listOf("/p warp"), pc("!warp", "KuudraNewbie"))
        assertEquals(listOf("/p warp"), pc("!warp", "PunTester"))
        // Whitelist entries also match whatever the case.
        ConfigManager.config.partyCommandWhitelist.add("NIGHTOWLRUNNER")
        assertEquals(listOf("/p warp"), pc("!warp"))
        ConfigManager.config.partyCommandsEnabled = false
        assertTrue(pc("!warp").isEmpty())
        ConfigManager.config.apply { partyCommandsEnabled = true; partyCommandCooldownMs = 60000 }
        // A 60 s cooldown drops !loc because another command was answered moments before.
        assertTrue(pc("!loc").isEmpty())
        ConfigManager.config.partyCommandCooldownMs = 0
        // Once someone else leads, !warp gets nothing while !loc is still answered.
        lead("NightOwlRunner")
        assertTrue(pc("!warp").isEmpty())
        assertEquals(1, pc("!loc").size)
    }
}
