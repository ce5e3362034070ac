/*
 * Boots one host into a temporary directory and checks the first-run state: the written config and
 * empty blacklist file, the /pun subcommand set, the help listing, and that server chat is acted
 * on only once the player is on Hypixel. All three tests share the host started in boot, so config
 * changes and chat left by one test are still there in the next. Each test clears recorded chat
 * before comparing it.
 */
package fenvera.pun.config

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host
import java.nio.file.Files
import java.nio.file.Path

class StartTest {
    companion object {
        @TempDir @JvmStatic lateinit var dir: Path
        @BeforeAll @JvmStatic fun boot() = Host.start(dir)
    }

    @Test fun start() {
        val cfg = dir.resolve("config/PartyUnNoobifier")
        assertTrue(Files.readString(cfg.resolve("config.json")).contains("\"defaultKickReason\": \"No reason given !\""))
        assertEquals("{}", Files.readString(cfg.resolve("blacklist.json")).trim())
        // The names are read from the pun node of the command tree, so adding or renaming a
        // subcommand means updating the expected set.
        val subs = Host.dispatcher.root.getChild("pun").children.keys
        assertEquals(setOf("help", "add", "remove", "list", "check", "scan", "import", "debug", "requeue", "checkupdate"), subs)
        Host.clear()
        Host.command("/pun list")
        Host.command("/pun scan")
        assertTrue(Host.chatLines.any { it.endsWith("The blacklist is empty. Add someone with /pun add <name> [reason]") })
        assertTrue(Host.chatLines.any { it.endsWith("The blacklist is empty.") })
    }

    @Test fun help() {
        Host.clear()
        Host.command("/pun help")
        assertTrue(Host.chatLines.any { "PartyUnNoobifier Help" in it })
        // Each usage line is cut at " - " so only the syntax part is compared, in the order the
        // help prints it.
        assertEquals(listOf("/pun", "/pun add <name> [reason]", "/pun remove <name>", "/pun list [page]", "/pun check <name>", "/pun scan",
            "/pun import <file>", "/pun requeue", "/pun checkupdate"), Host.chatLines.filter { it.startsWith("/pun") }.map { it.substringBefore(" - ") })
    }

    @Test fun otherServer() {
        ConfigManager.config.isEnabled = true
        Host.join("play.example.net")
        Host.clear()
        Host.server("Party Finder > Your party has been queued in the dungeon finder!")
        Host.server("PunAdmin: hi")
        // The 1.5 s pause gives any delayed reaction time to appear; off Hypixel the lines must
        // show unchanged and nothing may be sent.
        Host.waitMs(1500)
        assertEquals(listOf("Party Finder > Your party has been queued in the dungeon finder!", "PunAdmin: hi"), Host.chatLines)
        assertTrue(Host.sent.isEmpty())
        Host.join("mc.hypixel.net")
        Host.server("Party Finder > Your party has been queued in the dungeon finder!")
        Host.waitSent("/pl")
        // Resends the line until the last chat line differs from it, that is until the mod alters
        // or hides it on Hypixel.
        Host.waitUntil { Host.server("PunAdmin: hi"); Host.chatLines.last() != "PunAdmin: hi" }
    }
}
