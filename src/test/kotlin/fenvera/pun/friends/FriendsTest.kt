/*
 * Checks the friend list kept in friends.json on Hypixel: a file seeded before boot, edits made
 * from friend chat messages, and a paged /f list sync that replaces the stored list. Tests run in
 * method-name order, so sync runs before tracked on the same host and file. saved strips all
 * whitespace from the file and names pulls out the nicknames in stored order.
 */
package fenvera.pun.friends

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import stubs.host.Host

@TestMethodOrder(MethodOrderer.MethodName::class)
class FriendsTest {
    companion object {
        val file: Path = Files.createTempDirectory("pun").resolve("config/PartyUnNoobifier/friends.json")

        @BeforeAll @JvmStatic fun boot() {
            Files.createDirectories(file.parent)
            Files.writeString(file, """[{"nickname":"OldPal","bestFriend":true},{"nickname":"Gone"}]""")
            // Three parents up from friends.json is the temporary root passed to the host as the
            // game directory.
            Host.start(file.parent.parent.parent)
            Host.join("mc.hypixel.net")
        }

        fun saved() = Files.readString(file).replace(Regex("\\s"), "")
        fun names() = Regex("\"nickname\":\"(\\w+)\"").findAll(saved()).map { it.groupValues[1] }.toList()
    }

    @BeforeEach fun clear() = Host.clear()

    @Test fun sync() {
        Host.server("You are now friends with [MVP+] NewGuy")
        // The new friend is stored before any sync runs, next to both seeded entries.
        assertEquals(listOf("Gone", "NewGuy", "OldPal"), names())
        // Waits up to 10 s for the automatic sync to ask for page 1.
        Host.waitSent("/f list 1", 10000)
        Host.server("-----\n          << Friends (Page 1 of 2) >>\nOldPal is in a Dungeons Lobby\nNewGuy is currently offline\n-----")
        Host.waitSent("/f list 2")
        // Page 1 reported 2 pages, so its reply makes the mod request page 2.
        Host.server("          << Friends (Page 2 of 2)\nZed_9 is in SkyBlock")
        // After the last page the file holds only names seen in the pages, so the seeded Gone is
        // dropped.
        assertEquals(listOf("NewGuy", "OldPal", "Zed_9"), names())
        // While syncing, the list replies are hidden from chat.
        assertTrue(Host.chatLines.none { "Friends (" in it }, Host.chatLines.toString())
        // after the sync a list page typed by the player is shown and not read
        Host.server("          << Friends (Page 1 of 1)\nAbc is in Lobby")
        assertTrue(Host.chatLines.any { "Abc is in" in it })
        assertFalse("Abc" in names())
    }

    @Test fun tracked() {
        Host.server("[VIP] Kay_1 is now a best friend!")
        // A best-friend line with a rank prefix stores the name without the rank and with
        // bestFriend set to true.
        assertTrue(saved().contains("""{"nickname":"Kay_1","bestFriend":true}"""))
        Host.server("Friend > kay_1 joined.")
        Host.server("Friend > Walker left.")
        // A join line in different case leaves the stored entry untouched.
        assertTrue(saved().contains("""{"nickname":"Kay_1","bestFriend":true}"""))
        Host.server("Kay_1 is no longer a best friend!")
        assertTrue(saved().contains("""{"nickname":"Kay_1","bestFriend":false}"""))
        assertTrue("Walker" in names())
        Host.server("You removed [MVP++] KAY_1 from your friends list!")
        // The removal line's name differs in case and still removes the entry.
        assertFalse(saved().contains("Kay_1", true))
        // Five friend lines stay visible: the best-friend, join, leave, no-longer and removal
        // messages.
        assertEquals(5, Host.chatLines.count { "riend" in it })
    }
}
