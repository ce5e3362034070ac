/*
 * Enum of three values, LEFT, RIGHT and BOTH, with no other members.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
enum class LineSide { LEFT, RIGHT, BOTH }
