/*
 * Secrets-per-run thresholds held as Double values, each with the label that toString returns.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
enum class RequiredSecretsPerRun(val value: Double, val displayName: String) {
    NONE(0.0, "No Requirement"),
    SPR_3(3.0, "3 S/R"),
    SPR_5(5.0, "5 S/R"),
    SPR_7_5(7.5, "7.5 S/R"),
    SPR_10(10.0, "10 S/R"),
    SPR_12(12.0, "12 S/R"),
    SPR_14(14.0, "14 S/R");

    override fun toString(): String = displayName

    companion object {
        /**
         * Uses exact Double equality, so 7.5 finds SPR_7_5, but a computed 7.4999 returns NONE.
         */
        fun fromValue(value: Double): RequiredSecretsPerRun =
            entries.find { it.value == value } ?: NONE
    }
}
