/*
 * Checks the checks run on party finder joiners: blacklist kicks with the stored reason, friend
 * and guild bypasses weighed against the blacklist, the class rule, secret and Kuudra-run limits,
 * the warning offered when the local player does not lead, and the retry after Hypixel's throttle
 * message. boot seeds three blacklisted names, one also a friend and one a guild member. pf calls
 * processPlayer directly and joins the chat lines naming the joiner, so an empty result means no
 * line named them. The numbers in the expected messages are those players' stats as the mod sees
 * them.
 */
package fenvera.pun.partyfinder

import fenvera.pun.config.ConfigManager
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.host.Host

class PartyFinderTest {
    companion object {
        @JvmStatic @BeforeAll fun boot() {
            val dir = Files.createTempDirectory("pun")
            val cfg = Files.createDirectories(dir.resolve("config/PartyUnNoobifier"))
            // One blacklist entry: the name as key, mapped to its uuid and kickReason.
            fun bl(name: String, uuid: String, reason: String) = "\"$name\":{\"uuid\":\"$uuid\",\"kickReason\":\"$reason\"}"
            Files.writeString(cfg.resolve("blacklist.json"), "{" + listOf(bl("FreshSpawn", "253c0ca160e44e5c8695e7f9055f547a", "griefer"),
                bl("NightOwlRunner", "c82362eb7b024b2b9b0b708a388b1327", "afk"), bl("PunAdmin", "e6396f7bb5204fa4bf26b9f521e5fce8", "leaver")).joinToString(",") + "}")
            Files.writeString(cfg.resolve("friends.json"), """[{"nickname":"NightOwlRunner"}]""")
            Files.writeString(cfg.resolve("guild.json"), """{"guildName":"G","members":[{"username":"PunAdmin"}]}""")
            Host.start(dir)
            ConfigManager.config.apply { isEnabled = true; telemetryPromptShown = true }
            Host.join("mc.hypixel.net")
        }
    }

    private fun leader(name: String) {
        Host.server("You left the party.")
        // The local player leads only when name is PunTester; any other name puts it in someone
        // else's party.
        Host.server("You have joined $name's party!")
        Host.clear()
    }

    // Runs the filters for one joiner while not leader; answers the chat lines naming them.
    private fun pf(name: String, cls: String?): String {
        Host.clear()
        // The flag is true only when a class is given; the Kuudra checks below pass null.
        runBlocking { PartyFinderListener.processPlayer(name, cls, cls != null) }
        // Flushes pending work so chat produced by the checks is recorded before it is read.
        Host.flush()
        return Host.chatLines.filter { name in it }.joinToString("|")
    }

    @Test fun blacklistedJoinerIsKickedWithReason() {
        leader("PunTester")
        Host.server("Party Finder > FreshSpawn joined the dungeon group! (Mage Level 4)")
        Host.waitSent("/p kick FreshSpawn")
        // The party is told the reason first, then the kick is sent.
        assertEquals(listOf("/pc [Jarvis] Kicking FreshSpawn... Reason: griefer", "/p kick FreshSpawn"), Host.sent.filter { "FreshSpawn" in it })
        assertTrue(Host.chatLines.any { "Kicking FreshSpawn... Reason: griefer" in it })
    }

    @Test fun filterOrderAndBypasses() {
        leader("BulkRunner")
        ConfigManager.config.apply {
            friendBypassEnabled = true; guildBypassEnabled = true; tankAllowed = false; dungeonsAllowMageBypass = true
            dungeonsUseSecretsPerRun = true; dungeonsRequiredSecretsPerRun = 5.0
        }
        // With both bypasses on, the friend and the guild member pass although they are
        // blacklisted.
        assertEquals("", pf("NightOwlRunner", "Archer"))
        assertEquals("", pf("PunAdmin", "Archer"))
        // Nobody_Here joins as a Tank with Tank disallowed, yet no line names them.
        assertEquals("", pf("Nobody_Here", "Tank"))
        // A blacklisted Tank is reported as blacklisted, not for the class.
        assertTrue("FreshSpawn is blacklisted" in pf("FreshSpawn", "Tank"))
        assertTrue("BulkRunner joined as Tank" in pf("BulkRunner", "Tank"))
        // The mage bypass lets a Mage skip the secrets limit, whereas Berserk fails at 3.4 below
        // the 5.0 per-run requirement.
        assertEquals("", pf("BulkRunner", "Mage"))
        assertTrue("3.4 secrets per run (required: 5.0)" in pf("BulkRunner", "Berserk"))
        assertEquals("", pf("KuudraNewbie", "Archer"))
        ConfigManager.config.apply {
            friendBypassEnabled = false; guildBypassEnabled = false; dungeonsAllowMageBypass = false
            dungeonsUseSecretsPerRun = false; dungeonsRequiredSecrets = 30000
        }
        // With the bypasses off, the blacklist wins for friend and guild member alike.
        assertTrue("NightOwlRunner is blacklisted" in pf("NightOwlRunner", "Archer"))
        assertTrue("PunAdmin is blacklisted" in pf("PunAdmin", "Archer"))
        // Without the mage bypass the total rule applies: 27500 is below 30000.
        assertTrue("27500 secrets (required: 30000)" in pf("BulkRunner", "Mage"))
        assertEquals("", pf("KuudraNewbie", "Healer"))
        ConfigManager.config.apply { kuudraRequiredRuns = 5; kuudraRequiredTier = "total" }
        // The total tier compares all Kuudra runs: 4 is below 5, while BulkRunner passes.
        assertTrue("4 total Kuudra runs (required: 5)" in pf("KuudraNewbie", null))
        assertEquals("", pf("BulkRunner", null))
        ConfigManager.config.apply { kuudraRequiredRuns = 10; kuudraRequiredTier = "t5" }
        // The t5 tier counts only T5 runs: 8 is below 10.
        assertTrue("8 T5 Kuudra runs (required: 10)" in pf("BulkRunner", null))
        // The config is shared with later tests, so the limits are put back.
        ConfigManager.config.apply { tankAllowed = true; dungeonsRequiredSecrets = 0; kuudraRequiredRuns = 0 }
    }

    @Test fun notLeaderWarnsAndThrottleRetries() {
        leader("NightOwlRunner")
        Host.server("Party Finder > FreshSpawn joined the dungeon group! (Healer Level 2)")
        // Not leading, the mod only warns and offers a clickable [Warn].
        Host.waitChat("FreshSpawn is blacklisted, but you are not the party leader.")
        assertTrue(Host.clickChat("[Warn]"))
        val alert = "/pc [PUN Manual Alert] FreshSpawn is on my blacklist (Reason: griefer). Please review and kick if needed."
        assertEquals(listOf(alert), Host.sent.filter { "Alert" in it })
        // A throttle reply right after the alert is tied to that action and offers [Retry], which
        // sends the same alert again.
        Host.server("Woah slow down, you're doing that too fast!")
        Host.waitChat("Hypixel throttled \"Warn party about FreshSpawn\", slow down!")
        assertTrue(Host.clickChat("[Retry]"))
        assertEquals(listOf(alert, alert), Host.sent.filter { "Alert" in it })
    }

    @Test fun leaderKicksForStatsWithFilledReason() {
        leader("PunTester")
        ConfigManager.config.apply { kuudraRequiredRuns = 5; kuudraRequiredTier = "total" }
        Host.server("Party Finder > KuudraNewbie joined the group! (Combat Level 30)")
        Host.waitSent("/p kick KuudraNewbie")
        // The party message fills in the tier and both counts, 4 < 5.
        assertEquals(listOf("/pc [Jarvis] KuudraNewbie doesn't have enough total runs (4 < 5)! Kicking...", "/p kick KuudraNewbie"), Host.sent.filter { "Kuudra" in it })
        assertTrue(Host.chatLines.any { "Kicking KuudraNewbie: 4 total Kuudra runs (required: 5)" in it })
        // Resets the Kuudra limit for later tests.
        ConfigManager.config.kuudraRequiredRuns = 0
    }
}
