/*
 * Fixed secret-count thresholds, each pairing a number with the label that toString returns, for
 * use where a label is shown and a number is stored.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
enum class RequiredSecrets(val value: Int, val displayName: String) {
    NONE(0, "No Requirement"),
    SECRETS_1000(1000, "1 000 Secrets"),
    SECRETS_2000(2000, "2 000 Secrets"),
    SECRETS_5000(5000, "5 000 Secrets"),
    SECRETS_7500(7500, "7 500 Secrets"),
    SECRETS_10000(10000, "10 000 Secrets"),
    SECRETS_15000(15000, "15 000 Secrets"),
    SECRETS_20000(20000, "20 000 Secrets");

    override fun toString(): String = displayName

    companion object {
        /**
         * Only an exact match counts: an unlisted value such as 3000 returns NONE.
         */
        fun fromValue(value: Int): RequiredSecrets =
            entries.find { it.value == value } ?: NONE
    }
}
