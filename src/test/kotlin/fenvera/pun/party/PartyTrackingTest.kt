/*
 * Checks how the party listener follows the party from server chat: who leads, who is in it, and
 * the /pl request sent when a dungeon queue starts, whose reply lines are hidden for a short
 * window. state renders the leader and the sorted members as one string, giving null [] outside a
 * party. Both tests begin with a leave line, so neither depends on what the other left.
 */
package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.host.Host

class PartyTrackingTest {
    companion object {
        @JvmStatic @BeforeAll fun boot() {
            Host.start(Files.createTempDirectory("pun"))
            ConfigManager.config.apply { isEnabled = true; telemetryPromptShown = true }
            Host.join("mc.hypixel.net")
        }
    }

    private fun state() = "${PartyListener.getLeader()} ${PartyListener.getMembers().sorted()}"

    @Test fun queueSendsPlAndHidesItsOutput() {
        Host.server("You left the party.")
        Host.clear()
        Host.server("Party Finder > Your party has been queued in the dungeon finder!")
        // Joining the dungeon finder makes the mod ask for the party list.
        Host.waitSent("/pl")
        // The reply comes as a line of 53 dashes, a leader line and a member line, with ranks and
        // ● markers.
        listOf("-".repeat(53), "Party Leader: [MVP+] PunTester ●", "Party Members: [VIP] Alice ● Bob ●").forEach(Host::server)
        Host.command("pun debug")
        Host.waitChat("Party leader: PunTester")
        // The debug output counts three members: the leader plus the two listed.
        assertTrue(Host.chatLines.any { "Members (3)" in it && "Alice" in it && "Bob" in it })
        // None of the reply lines reached chat.
        assertFalse(Host.chatLines.any { "Party Leader:" in it || "Party Members:" in it || "---" in it })
        // the window closes after a second
        Host.waitUntil(1500) { Host.server("Party Moderators: Carl ●"); Host.chatLines.any { "Party Moderators" in it } }
    }

    @Test fun tracksMembershipAndLeadership() {
        Host.server("You left the party.")
        assertEquals("null []", state())
        // An invite from another name changes nothing; only one sent by PunTester creates a party
        // led by PunTester with itself as the only member.
        Host.server("Someone invited Alice to the party! They have 60 seconds to accept.")
        assertEquals("null []", state())
        Host.server("PunTester invited Alice to the party! They have 60 seconds to accept.")
        assertEquals("PunTester [PunTester]", state())
        Host.server("[MVP+] NightOwlRunner has disbanded the party!")
        Host.server("You have joined [MVP+] NightOwlRunner's party!")
        // Plain join lines and both party finder join forms add members, with rank prefixes
        // stripped.
        listOf("[VIP] Alice joined the party.", "Party Finder > Bob joined the dungeon group! (Tank Level 20)",
            "[MVP++] Carl joined the party.", "Party Finder > Dana joined the group! (Combat Level 30)").forEach(Host::server)
        assertEquals("NightOwlRunner [Alice, Bob, Carl, Dana, NightOwlRunner]", state())
        // Each of the three removal forms (left, removed, disconnected) drops one member.
        listOf("[VIP] Alice has left the party.", "Bob has been removed from the party.",
            "[MVP++] Carl was removed from your party because they disconnected.").forEach(Host::server)
        assertEquals("NightOwlRunner [Dana, NightOwlRunner]", state())
        // A transfer makes the receiver leader and adds the receiver to the members.
        Host.server("The party was transferred to [MVP+] PunTester by [MVP+] NightOwlRunner")
        assertEquals("PunTester [Dana, NightOwlRunner, PunTester]", state())
        // A promotion to Party Leader moves the lead, and a moderator line adds that player as a
        // member.
        Host.server("[MVP+] PunTester has promoted [VIP] Dana to Party Leader")
        Host.server("[Moderator] Eve is now a Party Moderator")
        assertEquals("Dana [Dana, Eve, NightOwlRunner, PunTester]", state())
        // Being kicked clears both the leader and the members.
        Host.server("You have been kicked from the party by [VIP] Dana")
        assertEquals("null []", state())
    }
}
