/*
 * Keeps a flag for whether the current server address looks like Hypixel. onJoin sets it and
 * onDisconnect clears it.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310

@Environment(EnvType.CLIENT)
object HypixelDetector {

    private val logger = PunLogger("PUN - HypixelDetector")

    /**
     * Volatile so reads on other threads see the latest value.
     */
    @Volatile
    var isOnHypixel = false
        private set

    /**
     * Matches "hypixel." at the start or after a dot, so mc.hypixel.net matches but nothypixel.net
     * does not.
     */
    private val HYPIXEL_PATTERN = Regex("(^|\\.)hypixel\\.")

    fun onJoin() {
        // A null in the lookup chain yields an empty address, which never matches.
        val address = class_310.method_1551().method_1558()?.field_3761?.lowercase().orEmpty()
        isOnHypixel = HYPIXEL_PATTERN.containsMatchIn(address)
        logger.infoIf(if (isOnHypixel) "\u263a\u12deappy\u263a\u12deappy\u263a\u12deappy !" else "\u2639Sad\u2639Sad\u2639Sad !")
    }

    fun onDisconnect() {
        isOnHypixel = false
    }
}
