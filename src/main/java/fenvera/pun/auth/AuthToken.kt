package fenvera.pun.auth

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * Represents the current state of authentication.
 */
@Environment(EnvType.CLIENT)
sealed class AuthToken {
    /**
     * No authentication attempted yet (initial state).
     */
    data object NullToken : AuthToken()

    /**
     * Authentication in progress.
     */
    data object PendingToken : AuthToken()

    /**
     * Successfully authenticated.
     */
    data class ValidToken(
        val jwt: String,
        val expiresAt: Long // milliseconds since epoch
    ) : AuthToken() {
        /**
         * Compared with System.currentTimeMillis(), so expiresAt must be epoch milliseconds.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAt
        /**
         * True from 300,000 ms (5 minutes) before expiresAt, so a refresh starts while the JWT is
         * still usable; an expired token also counts.
         */
        fun isExpiringSoon(): Boolean =
            System.currentTimeMillis() >= (expiresAt - 300_000)
    }

    /**
     * Authentication failed with optional reason/exception.
     */
    data class FailedToken(
        val reason: String,
        val exception: Throwable? = null
    ) : AuthToken()

    /**
     * Check if this token represents a valid, unexpired session.
     */
    fun isValid(): Boolean = this is ValidToken && !this.isExpired()
}
