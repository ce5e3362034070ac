/*
 * Serializable guild member record identified only by username.
 */
package fenvera.pun.guild

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import kotlinx.serialization.Serializable

@Environment(EnvType.CLIENT)
@Serializable
data class GuildMember(val username: String)
