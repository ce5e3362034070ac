/*
 * Seeds guild.json before boot and checks that a stored guild survives start-up: a join line
 * appends the new member to it, and the stored guild stands in for a finished sync, so no /g list
 * follows the friend sync.
 */
package fenvera.pun.guild

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stubs.host.Host

class GuildRestartTest {
    @Test fun kept() {
        val file = Files.createTempDirectory("pun").resolve("config/PartyUnNoobifier/guild.json")
        Files.createDirectories(file.parent)
        Files.writeString(file, """{"guildName":"Night Owls","members":[{"username":"Alice"}]}""")
        Host.start(file.parent.parent.parent)
        Host.join("mc.hypixel.net")
        Host.server("Guild > Bob joined.")
        assertEquals("""{"guildName":"Night Owls","members":[{"username":"Alice"},{"username":"Bob"}]}""",
            Files.readString(file).replace(Regex("\\s*\n\\s*"), "").replace("\": ", "\":"))
        // the stored guild counts as a finished sync: no /g list after the friend sync
        Host.waitSent("/f list 1", 10000)
        // 2.5 s gives time for any guild request that would follow the friend sync.
        Host.waitMs(2500)
        assertFalse(Host.sent.any { "g list" in it })
    }
}
