/*
 * Gives Mod Menu a settings screen for the mod. Each time it is opened, the factory fills a
 * ConfigScreen from the stored config. It then turns that object's annotated fields into Lattice
 * elements and returns a screen that writes edits back on save.
 */
package fenvera.pun

import com.moulberry.lattice.Lattice
import com.moulberry.lattice.element.LatticeElements
import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

import fenvera.pun.config.ConfigScreen
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.utils.PunLogger

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_437

@Environment(EnvType.CLIENT)
class PartyUnNoobifierModMenu : ModMenuApi {

    private val logger = PunLogger("PUN - ModMenuAPI")

    override fun getModConfigScreenFactory(): ConfigScreenFactory<*> {
        return ConfigScreenFactory<class_437> { parent ->
            try {

                // Runs on every open, before any element is built.
                TranslationManager.injectIntoMinecraftLanguage()

                val config = ConfigScreen()
                // Stored values go into the fields before fromAnnotations reads the object.
                config.loadFromConfig()

                val elements = LatticeElements.fromAnnotations(
                    class_2561.method_43470("PartyUnNoobifier Config"),
                    config
                )

                // The save callback copies the edited fields back into the stored config.
                Lattice.createConfigScreen(elements, { config.saveToConfig() }, parent)

            } catch (e: Exception) {
                logger.error("Failed to create config screen", e)
                // After logging, any failure while building returns null instead of a screen.
                null
            }
        }
    }
}
