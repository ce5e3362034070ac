/*
 * Holds the shared scan rate limit of 1200 ms.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * Application-wide constants.
 */
@Environment(EnvType.CLIENT)
object Constants {
    const val SCAN_RATE_LIMIT_MS = 1200L
}
