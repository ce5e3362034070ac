/*
 * Fixed Kuudra run thresholds, each pairing a count with the label that toString returns.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
enum class RequiredKuudraRuns(val value: Int, val displayName: String) {
    NONE(0, "No Requirement"),
    RUNS_100(100, "100 Runs"),
    RUNS_200(200, "200 Runs"),
    RUNS_300(300, "300 Runs"),
    RUNS_500(500, "500 Runs"),
    RUNS_750(750, "750 Runs"),
    RUNS_1000(1000, "1 000 Runs");

    override fun toString(): String = displayName

    companion object {
        /**
         * Only an exact match counts: an unlisted count such as 150 falls back to NONE, not to the
         * nearest lower entry.
         */
        fun fromValue(value: Int): RequiredKuudraRuns =
            entries.find { it.value == value } ?: NONE
    }
}
