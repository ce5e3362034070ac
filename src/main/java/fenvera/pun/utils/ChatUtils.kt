/*
 * Sends chat text and slash commands through the client's nullable field chain, and does nothing
 * if either link is null.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310

@Environment(EnvType.CLIENT)
object ChatUtils {
    private val client: class_310 get() = class_310.method_1551()

    fun command(cmd: String, description: String? = null) {
        // One leading slash is removed, so "/p" and "p" both send "/p" and register as "p".
        val cleanCmd = cmd.removePrefix("/")
        if (description != null) {
            ThrottleHandler.registerCommand(cleanCmd, description)
        }
        client.field_1724?.field_3944?.method_45729("/$cleanCmd")
    }

    fun chat(message: String) {
        client.field_1724?.field_3944?.method_45729(message)
    }
}
