/*
 * A kotlinx.serialization data class that pairs a uuid with a username.
 */
package fenvera.pun.utils

import kotlinx.serialization.Serializable

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
@Serializable
data class AshconResponse(val uuid: String, val username: String)
