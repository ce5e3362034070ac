/*
 * Fetches the latest version record from the mod's API on an IO scope, wraps it with the installed
 * version into UpdateInfo, and compares the two numerically. Results reach chat through
 * client.execute rather than from the IO thread. onServerJoin checks once per session and stays
 * silent on failure or when up to date, while forceCheck reports every outcome.
 */
package fenvera.pun.updater

import fenvera.pun.PartyUnNoobifier
import fenvera.pun.i18n.TranslationManager.tr
import fenvera.pun.utils.APIData
import fenvera.pun.utils.Indicators
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2561
import net.minecraft.class_310

@Environment(EnvType.CLIENT)
object UpdateNotifier {
    private val logger = PunLogger("PUN - UpdateNotifier")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient = HttpClient.newHttpClient()
    private val json = Json { ignoreUnknownKeys = true }
    private val client: class_310 get() = class_310.method_1551()

    /**
     * Set before the request starts, so a failed check is not retried this session; forceCheck
     * ignores it.
     */
    @Volatile private var checkedThisSession = false

    @Serializable
    private data class VersionResponse(
        val latestVersion: String,
        val changelog: String = "",
        val modrinthUrl: String = "",
        val githubUrl: String = ""
    )

    /**
     * Falls back to "0.0.0" when the mod container is not found, so any release with a non-zero
     * part counts as newer.
     */
    fun modVersion(): String = FabricLoader.getInstance().getModContainer(PartyUnNoobifier.MOD_ID)
        .map { it.metadata.version.friendlyString }.orElse("0.0.0")

    /** Checks once per game session and speaks only when a newer version exists. */
    fun onServerJoin() {
        if (checkedThisSession) return
        checkedThisSession = true
        scope.launch {
            val info = fetchUpdate() ?: return@launch
            if (isNewer(info.latestVersion, info.currentVersion)) client.execute { showNotification(info) }
        }
    }

    fun forceCheck() {
        MessageUtils.sendInfo(tr("chat.update.checking"))
        scope.launch {
            val info = fetchUpdate()
            client.execute {
                when {
                    info == null -> MessageUtils.sendError(tr("chat.update.check_failed"))
                    isNewer(info.latestVersion, info.currentVersion) -> showNotification(info)
                    else -> MessageUtils.sendSuccess(tr("chat.update.up_to_date", "version" to info.currentVersion))
                }
            }
        }
    }

    /**
     * Shows the given info directly, with no fetch or version comparison.
     */
    fun debugShowNotification(info: UpdateInfo) = showNotification(info)

    private fun fetchUpdate(): UpdateInfo? = try {
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${APIData.API_ENDPOINT}/version"))
            .header("User-Agent", APIData.USER_AGENT)
            .GET()
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) {
            logger.warn("Version check failed with status ${response.statusCode()}")
            null
        } else {
            // latestVersion has no default, so a reply without it throws and the check returns
            // null; the other fields default to empty strings.
            val v = json.decodeFromString<VersionResponse>(response.body())
            logger.infoIf("Latest version: ${v.latestVersion}")
            // formatChangelog keeps only trimmed lines starting with "- " and colours them by the
            // word fix anywhere in the line: "- New prefix option" turns red because "prefix"
            // contains it.
            UpdateInfo(modVersion(), v.latestVersion, v.modrinthUrl, v.githubUrl, v.changelog, formatChangelog(v.changelog))
        }
    } catch (e: Exception) {
        logger.error("Failed to check for updates", e)
        null
    }

    /** The "- " lines, green, fixes in red. */
    private fun formatChangelog(changelog: String): List<String> = changelog.lines()
        .map { it.trim() }
        .filter { it.startsWith("- ") }
        .map { if (it.contains("fix", ignoreCase = true)) "§c$it" else "§a$it" }

    /** Compares dot-separated versions part by part as numbers ("1.10.0" > "1.9.2"). */
    private fun isNewer(latest: String, current: String): Boolean {
        // Each part keeps its leading digits, and a part without any becomes 0, so "1.10.0-beta"
        // reads as 1, 10, 0 and "v2" as 0.
        val a = latest.split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val b = current.split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "1.2" and "1.2.0" compare equal and yield false.
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    /**
     * Sends, in order, the gradient header, the version line, the changelog if there is one, the
     * two link buttons and a closing line whose width grows with the title.
     */
    private fun showNotification(info: UpdateInfo) {
        val title = tr("chat.update.header")
        MessageUtils.sendComponentWithoutIndicator(MessageUtils.createGradientHeaderLine(title, 15, 0xFFEE00, 0xFF8800))
        MessageUtils.sendUnPrefixedMessageWithIndicator(
            tr("chat.update.versions", "current" to info.currentVersion, "latest" to info.latestVersion), Indicators.UPDATE
        )
        if (info.formattedChangelog.isNotEmpty()) {
            MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.update.changelog"), Indicators.UPDATE)
            info.formattedChangelog.forEach { MessageUtils.sendUnPrefixedMessageWithIndicator("  $it", Indicators.UPDATE) }
        }
        // The two link texts are joined into one component with two spaces between them.
        val links = class_2561.method_43473()
            .method_10852(MessageUtils.createOpenUrlText(tr("chat.update.modrinth"), info.modrinthUrl, tr("chat.update.modrinth.hover")))
            .method_10852(class_2561.method_43470("  "))
            .method_10852(MessageUtils.createOpenUrlText(tr("chat.update.github"), info.githubUrl, tr("chat.update.github.hover")))
        MessageUtils.sendComponentWithIndicator(links, Indicators.UPDATE)
        MessageUtils.sendComponentWithoutIndicator(MessageUtils.createGradientStrikethroughLine(32 + title.length, 0xFFEE00, 0xFF8800))
    }
}
