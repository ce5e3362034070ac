/*
 * Immutable client-only record of a uuid, name and reason, compared by value.
 */
package fenvera.pun.manager

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
data class ThrowerEntry(
    val uuid: String,
    val name: String,
    val reason: String
)
