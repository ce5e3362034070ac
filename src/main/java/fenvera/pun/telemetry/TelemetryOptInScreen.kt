/*
 * Shows a consent panel whose two buttons record the player's choice in ConfigManager.config and
 * save it. Both method_25426 and method_25394 derive their layout from the screen center, so the
 * buttons land inside the bottom of the painted panel. Accept sets telemetryEnabled and
 * telemetryPromptShown, saves, and then starts TelemetryManager. Decline only sets
 * telemetryPromptShown and saves, leaving telemetryEnabled as it was. Both buttons then call
 * method_25419.
 */
package fenvera.pun.telemetry

import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.PunLogger
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

@Environment(EnvType.CLIENT)
class TelemetryOptInScreen : class_437(class_2561.method_43470("PUN Telemetry")) {
    private val logger = PunLogger("PUN - TelemetryOptInScreen")

    companion object {
        private const val PANEL_WIDTH = 260
        private const val PANEL_HEIGHT = 160
        private const val BUTTON_WIDTH = 100
        private const val BUTTON_HEIGHT = 20
        private const val BUTTON_SPACING = 10
    }

    override fun method_25421(): Boolean = false
    override fun method_25422(): Boolean = false

    override fun method_25426() {
        super.method_25426()
        val centerX = this.field_22789 / 2
        val centerY = this.field_22790 / 2
        val panelBottom = centerY + (PANEL_HEIGHT / 2)
        // With PANEL_HEIGHT 160, buttons start at centerY+48 and end 12 units above the panel
        // bottom at centerY+80. Accept spans centerX-105 to centerX-5 and Decline spans centerX+5
        // to centerX+105, a 10-unit gap centered on the panel.
        val buttonY = panelBottom - BUTTON_HEIGHT - 12

        // Accept button
        this.method_37063(
            class_4185.method_46430(
                class_2561.method_43470("§a✔ Accept")
            ) {
                ConfigManager.config.telemetryEnabled = true
                ConfigManager.config.telemetryPromptShown = true
                // The choice is written to config before TelemetryManager.start() runs.
                ConfigManager.saveConfig()
                logger.info("Telemetry opt-in accepted by the player")
                TelemetryManager.start()
                method_25419()
            }
                .method_46434(centerX - BUTTON_WIDTH - (BUTTON_SPACING / 2), buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .method_46431()
        )

        // Decline button
        this.method_37063(
            class_4185.method_46430(
                class_2561.method_43470("§c✘ Decline")
            ) {
                ConfigManager.config.telemetryPromptShown = true
                ConfigManager.saveConfig()
                logger.info("Telemetry opt-in declined by the player")
                method_25419()
            }
                .method_46434(centerX + (BUTTON_SPACING / 2), buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .method_46431()
        )
    }

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        val centerX = this.field_22789 / 2
        val centerY = this.field_22790 / 2
        val panelLeft = centerX - (PANEL_WIDTH / 2)
        val panelTop = centerY - (PANEL_HEIGHT / 2)
        // These literals exceed Int range and are Long in Kotlin, so toInt() is needed to pass
        // them as opaque ARGB ints; 0x40FFFFFF below already fits.
        val borderColor = 0xFF1A1A2E.toInt()
        val bgColor = 0xFF16213E.toInt()
        // The border rectangle is 2 units larger on each side and is drawn first, so the
        // background over it leaves a 2-unit frame.
        context.method_25294(panelLeft - 2, panelTop - 2, panelLeft + PANEL_WIDTH + 2, panelTop + PANEL_HEIGHT + 2, borderColor)
        context.method_25294(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, bgColor)

        val textRenderer = this.field_22793
        // The title sits at panelTop+14, the separator at +34 and the body at +44. The sixth line
        // starts at +99, well above the buttons at +128.
        var y = panelTop + 14

        // Title
        context.method_27534(
            textRenderer,
            class_2561.method_43470("§6§l✦ Permission request §6§l✦"),
            centerX, y, 0xFFFFAA00.toInt()
        )
        y += 20

        // Separator
        context.method_25294(panelLeft + 20, y, panelLeft + PANEL_WIDTH - 20, y + 1, 0x40FFFFFF)
        y += 10

        // Body text
        val lines = listOf(
            "§7Would you allow us to use §ftelemetry§7?",
            "",
            "§7This only sends your §busername§7 and",
            "§bmod version§7 for developement usage",
            "§7and future update.",
            "§8No sensitive/additional data is collected."
        )

        for (line in lines) {
            context.method_27534(textRenderer, class_2561.method_43470(line), centerX, y, 0xFFFFFFFF.toInt())
            // The empty string still advances y by 11, leaving a blank line.
            y += 11
        }

        super.method_25394(context, mouseX, mouseY, delta)
    }
}
