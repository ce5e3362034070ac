/*
 * Forwards guild queries to GuildData and sync requests to GuildListener. clearCache empties
 * GuildData and then logs a debug message.
 */
package fenvera.pun.utils

import fenvera.pun.guild.GuildData
import fenvera.pun.guild.GuildListener
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object GuildResolver {
    private val logger = PunLogger("PUN - GuildResolver")
    fun isGuildMemberByName(username: String): Boolean = GuildData.isMember(username)
    fun getGuildName(): String? = GuildData.getGuildName()
    fun getMemberCount(): Int = GuildData.getMemberCount()
    fun requestSync() = GuildListener.requestGuildListSync()
    fun forceResync() = GuildListener.forceResync()
    fun clearCache() {
        GuildData.clear()
        logger.debugIf("Guild cache cleared")
    }
}
