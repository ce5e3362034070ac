/*
 * Holds one update check's result, from the installed and latest versions to changelog lines
 * already coloured for chat.
 */
package fenvera.pun.updater

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
data class UpdateInfo(
    val currentVersion: String,
    val latestVersion: String,
    val modrinthUrl: String,
    val githubUrl: String,
    val changelog: String,
    val formattedChangelog: List<String>
)
