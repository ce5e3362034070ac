/*
 * Sends a heartbeat with the mod version at once and then every minute from a coroutine on an IO
 * scope. Separately, it resolves admin status once the auth token is valid. heartbeatJob guards
 * against a second loop, so start and stop may be called repeatedly.
 */
package fenvera.pun.telemetry

import fenvera.pun.auth.AuthManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.updater.UpdateNotifier
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object TelemetryManager {
    private val logger = PunLogger("PUN - TelemetryManager")
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private const val HEARTBEAT_INTERVAL_MS = 60_000L
    private const val ADMIN_WAIT_MS = 60_000L

    private var heartbeatJob: Job? = null
    @Volatile private var admin = false

    fun start() {
        // Does nothing when telemetry is off or a loop is still active.
        if (!ConfigManager.config.telemetryEnabled || heartbeatJob?.isActive == true) return
        val version = UpdateNotifier.modVersion()
        logger.infoIf("Starting telemetry heartbeat (v$version)")
        heartbeatJob = scope.launch {
            while (isActive) {
                TelemetryClient.sendHeartbeat(version)
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /** Waits (at most ADMIN_WAIT_MS) for a valid JWT, then asks the telemetry server. */
    fun fetchAdminStatus() {
        scope.launch {
            val deadline = System.currentTimeMillis() + ADMIN_WAIT_MS
            // Polls once a second; after the deadline, the check runs even without a valid token.
            while (!AuthManager.getToken().isValid() && System.currentTimeMillis() < deadline) delay(1000)
            admin = TelemetryClient.checkAdminStatus()
            logger.infoIf("Admin status: $admin")
        }
    }

    /**
     * False until fetchAdminStatus has finished.
     */
    fun isAdmin(): Boolean = admin
}
