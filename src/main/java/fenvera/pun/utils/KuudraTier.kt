/*
 * Lists tiers, each pairing a lookup key with the label that toString returns.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
enum class KuudraTier(val value: String, val displayName: String) {
    ALL("total", "All tiers (total runs)"),
    T1("t1", "T1 - Basic"),
    T2("t2", "T2 - Hot"),
    T3("t3", "T3 - Burning"),
    T4("t4", "T4 - Fiery"),
    T5("t5", "T5 - Infernal");

    companion object {
        /**
         * Matching is exact and case-sensitive. Unknown keys fall back to ALL rather than failing.
         */
        fun fromValue(value: String): KuudraTier =
            entries.find { it.value == value } ?: ALL
    }

    override fun toString() = displayName
}
