/*
 * Checks AuthManager through the Host: a started client gets a long-lived token that telemetry
 * accepts, and failed session checks push the next retry out on a growing, capped schedule that a
 * later success resets.
 */
package fenvera.pun.auth

import fenvera.pun.telemetry.TelemetryClient
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.host.Host

class AuthTest {
    companion object {
        @JvmStatic @BeforeAll fun boot(@TempDir d: Path) = Host.start(d)
    }

    /**
     * Reads private fields of AuthManager by reflection; the null receiver works because they are
     * static.
     */
    private fun f(n: String) = AuthManager::class.java.getDeclaredField(n).apply { isAccessible = true }
    private fun valid() = Host.waitUntil(20000) { AuthManager.getToken().isValid() }

    @Test fun getsJwtAfterStart() {
        valid()
        val t = AuthManager.getToken() as AuthToken.ValidToken
        // Expiry must lie more than 3,000,000 ms, that is 50 minutes, ahead.
        assertTrue(t.expiresAt > System.currentTimeMillis() + 3_000_000)
        assertNotNull(TelemetryClient.fetchOnlineUsers(), "token refused by the service")
    }

    @Test fun failureBacksOffThenResets() {
        valid()
        val (cf, next, busy) = listOf("consecutiveFailures", "nextRetryTime", "isAuthenticating").map(::f)
        Host.client.setSession("GhostPlayer", UUID.randomUUID(), "t")
        var n = 0
        while (n < 6) {
            AuthManager.forceReAuth()
            // Waits until the counter has passed n and no attempt is running, so nextRetryTime is
            // read only after that attempt set it.
            Host.waitUntil { cf.getInt(null) > n && !(busy.get(null) as AtomicBoolean).get() }
            n = cf.getInt(null)
            val wait = next.getLong(null) - System.currentTimeMillis()
            // The delay is 30 s doubled per failure, with the shift at most 4 and a cap of 300 s:
            // n=1 gives 30,000, n=4 gives 240,000, n=5 gives 480,000 capped to 300,000; up to 3 s
            // may already have passed.
            val want = minOf(30_000L shl minOf(n - 1, 4), 300_000L)
            assertTrue(wait in want - 3000..want, "failure $n: $wait ms")
            assertTrue((AuthManager.getToken() as AuthToken.FailedToken).reason.startsWith("Mojang session"))
        }
        // Switching back to a session the Host accepts lets one reauth succeed, and both counters
        // go back to zero.
        Host.client.setSession("PunTester", UUID.fromString("02c953de-a646-4e9f-a9e8-2e86cdd45043"), "host-token")
        AuthManager.forceReAuth()
        valid()
        assertEquals(0, cf.getInt(null))
        assertEquals(0L, next.getLong(null))
    }
}
