/*
 * Keeps one shared authentication token for the current player and refreshes it from background
 * coroutines on the IO dispatcher. initialize starts a loop that every 10 seconds calls
 * checkAndRevalidate. That check authenticates when there is no token yet, when the player's UUID
 * has changed, when a valid token is near expiry, or when a failed token's cooldown has passed.
 * authenticate runs a five-step challenge and session-join flow and stores a token at each
 * outcome. Failed attempts call scheduleRetry, which sets a backoff time and launches its own
 * delayed attempt. The isAuthenticating flag keeps these overlapping triggers from running two
 * flows at once.
 */
package fenvera.pun.auth

import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Manages authentication state, background lifecycle, retries, and player change detection.
 */
@Environment(EnvType.CLIENT)
object AuthManager {
    private val logger = PunLogger("PUN - AuthManager")

    /**
     * Starts as NullToken, so the first loop tick after initialize begins authentication about 10
     * seconds later.
     */
    private val currentToken = AtomicReference<AuthToken>(AuthToken.NullToken)
    private val scope = CoroutineScope(Dispatchers.IO)

    @Volatile private var lastPlayerUuid: String? = null
    /**
     * Guards authenticate so only one flow runs at a time; it is cleared in authenticate's finally
     * block.
     */
    private val isAuthenticating = AtomicBoolean(false)
    /**
     * Counts failures since the last ValidToken and sets the retry backoff; only a successful
     * verification resets it.
     */
    @Volatile private var consecutiveFailures = 0
    /**
     * Gates the FailedToken branch of checkAndRevalidate; 0 means a retry is allowed immediately.
     */
    @Volatile private var nextRetryTime = 0L

    private const val REAUTH_INTERVAL_MS = 10_000L // 10 seconds
    private const val MIN_RETRY_DELAY_MS = 30_000L // 30 seconds
    private const val MAX_RETRY_DELAY_MS = 300_000L // 5 minutes

    /**
     * Each call starts another endless revalidation loop, so it should run once.
     */
    fun initialize() {
        logger.info("Initializing AuthManager...")
        schedulePeriodicRevalidation()
    }

    /**
     * Get current authentication token.
     */
    fun getToken(): AuthToken = currentToken.get()

    /**
     * Get valid JWT if available.
     */
    val validJwt: String? get() {
        // Returns null for NullToken, PendingToken, FailedToken, or an expired ValidToken.
        val token = currentToken.get()
        return if (token is AuthToken.ValidToken && !token.isExpired()) {
            token.jwt
        } else null
    }

    /**
     * Force re-authentication in the background.
     */
    fun forceReAuth() {
        // The current token is left in place; if a flow is already running, this attempt is
        // skipped by the isAuthenticating guard.
        scope.launch {
            authenticate()
        }
    }

    /**
     * Schedule periodic revalidation task.
     */
    private fun schedulePeriodicRevalidation() {
        scope.launch {
            while (true) {
                delay(REAUTH_INTERVAL_MS)
                checkAndRevalidate()
            }
        }
    }

    /**
     * Check current state and revalidate if needed.
     */
    internal suspend fun checkAndRevalidate() {
        val client = class_310.method_1551()
        val session = client.method_1548()
        val currentUuid = session.method_44717()?.toString()

        // With no UUID the tick does nothing and lastPlayerUuid keeps its old value.
        if (currentUuid == null) return

        // Detect player change
        if (lastPlayerUuid != null && lastPlayerUuid != currentUuid) {
            logger.info("Player UUID changed, forcing reauth")
            // Clearing to NullToken makes the NullToken branch below authenticate the new player
            // in this same tick.
            currentToken.set(AuthToken.NullToken)
        }

        lastPlayerUuid = currentUuid

        // A PendingToken matches none of the branches below, so ticks during a running flow do
        // nothing.
        val token = currentToken.get()

        // Authenticate when no token exists yet
        if (token is AuthToken.NullToken) {
            authenticate()
            return
        }

        // Refresh if expiring soon
        if (token is AuthToken.ValidToken && token.isExpiringSoon()) {
            logger.info("Token expiring soon, refreshing...")
            authenticate()
            return
        }

        // Retry if failed and cooldown expired
        if (token is AuthToken.FailedToken && System.currentTimeMillis() >= nextRetryTime) {
            logger.debugIf("Retrying failed auth...")
            authenticate()
            return
        }
    }

    /**
     * Perform full authentication flow.
     */
    internal suspend fun authenticate() {
        // Both the periodic check and the retry coroutine can call this, and compareAndSet lets
        // only the first one proceed.
        if (!isAuthenticating.compareAndSet(false, true)) {
            logger.debugIf("Authentication already in progress, skipping")
            return
        }

        // Readers see PendingToken while the flow runs, so validJwt returns null until
        // verification finishes.
        currentToken.set(AuthToken.PendingToken)

        try {
            val client = class_310.method_1551()
            val session = client.method_1548()

            val uuid = session.method_44717()?.toString()?.replace("-", "") // Strip dashes
            val name = session.method_1676()

            if (uuid == null) {
                logger.warn("Cannot authenticate: no player UUID available")
                currentToken.set(AuthToken.FailedToken("No player UUID"))
                // This return and the ones below sit inside try, so finally still clears
                // isAuthenticating.
                return
            }

            logger.info("Starting authentication")

            // Step 1: Request challenge from server
            val authRequest = AuthClient.requestAuth(uuid, name)
            if (authRequest == null) {
                logger.warn("Failed to get auth challenge from server")
                currentToken.set(AuthToken.FailedToken("Failed to get auth challenge"))
                scheduleRetry()
                return
            }

            // Step 2: Generate hash using server-provided public key
            val secretData = AuthClient.generateServerHash(authRequest.publicKeyB64)
            if (secretData == null) {
                logger.warn("Failed to generate server hash")
                currentToken.set(AuthToken.FailedToken("Failed to generate server hash"))
                scheduleRetry()
                return
            }

            // Step 3: Join server using Mojang's session service
            val sessionService = client.method_73361().comp_837()
            // Join errors are caught here so their message is recorded as a specific reason
            // instead of reaching the outer catch.
            try {
                sessionService.joinServer(
                    session.method_44717(),
                    session.method_1674(),
                    secretData.serverHash
                )
                logger.debugIf("Successfully joined Mojang session server")
            } catch (e: Exception) {
                logger.error("Failed to register with Mojang session service", e)
                currentToken.set(AuthToken.FailedToken("Mojang session registration failed: ${e.message}", e))
                scheduleRetry()
                return
            }

            // Step 4: Call hasJoined
            val mojangResponse = AuthClient.callMojangHasJoined(session.method_1676(), secretData.serverHash)
            if (mojangResponse == null) {
                logger.warn("Failed to verify with Mojang hasJoined")
                currentToken.set(AuthToken.FailedToken("Mojang hasJoined verification failed"))
                scheduleRetry()
                return
            }

            // Step 5: Verify with server
            val token = AuthClient.verifyAuth(authRequest.jwt, mojangResponse)
            // verifyAuth's result is stored as-is; anything other than ValidToken is treated as a
            // failure and retried.
            currentToken.set(token)

            if (token is AuthToken.ValidToken) {
                // Reset retry state on success
                consecutiveFailures = 0
                nextRetryTime = 0L
                logger.info("Authentication completed successfully!")
            } else {
                scheduleRetry()
            }

        } catch (e: Exception) {
            logger.error("Unexpected error during authentication", e)
            currentToken.set(AuthToken.FailedToken("Unexpected error: ${e.message}", e))
            scheduleRetry()
        } finally {
            isAuthenticating.set(false)
        }
    }

    /**
     * Schedule a retry with exponential backoff.
     */
    private fun scheduleRetry() {
        // The delay doubles per failure and is capped at 300 s: attempt 1 gives 30 s, 2 gives 60
        // s, 3 gives 120 s, 4 gives 240 s, and from 5 on the value is 480 s, capped to 300 s.
        consecutiveFailures++

        val delayMs = (MIN_RETRY_DELAY_MS * (1L shl (consecutiveFailures - 1).coerceAtMost(4)))
            .coerceAtMost(MAX_RETRY_DELAY_MS)

        nextRetryTime = System.currentTimeMillis() + delayMs

        logger.info("Scheduling retry in ${delayMs / 1000}s (attempt #$consecutiveFailures)")

        // This retry ignores nextRetryTime and calls authenticate directly; if the periodic check
        // starts a flow first, this call is skipped.
        scope.launch {
            delay(delayMs)
            authenticate()
        }
    }
}
