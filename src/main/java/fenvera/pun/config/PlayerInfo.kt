package fenvera.pun.config

import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * One blacklist entry, stored in blacklist.json under the player's name.
 */
@Environment(EnvType.CLIENT)
@Serializable
data class PlayerInfo(val uuid: String, val kickReason: String)
