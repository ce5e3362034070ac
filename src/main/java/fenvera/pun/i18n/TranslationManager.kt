package fenvera.pun.i18n

import fenvera.pun.utils.PunLogger
import kotlinx.serialization.json.Json
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2477
import net.minecraft.class_5348
import net.minecraft.class_5481

@Environment(EnvType.CLIENT)
object TranslationManager {
    private val logger = PunLogger("PUN - TranslationManager")

    private val english: Map<String, String> by lazy { load("en_us") ?: emptyMap() }
    private var current: Map<String, String> = emptyMap()

    @Environment(EnvType.CLIENT)
    enum class SupportedLocale(val code: String, val displayName: String, val credit: String) {
        ENGLISH("en_us", "English", "");

        companion object {
            fun fromCode(code: String): SupportedLocale = entries.find { it.code == code } ?: ENGLISH
        }
    }

    fun init(locale: String) = setLocale(locale)

    /**
     * A code without a language file falls back to English.
     */
    fun setLocale(code: String) {
        current = load(code) ?: english
        logger.infoIf("Locale set to $code")
    }

    private fun load(code: String): Map<String, String>? =
        TranslationManager::class.java.getResourceAsStream("/assets/partyunnoobifier/lang/$code.json")?.use {
            Json.decodeFromString<Map<String, String>>(it.readBytes().decodeToString())
        }

    /**
     * Current locale, then English, then the key itself; each {name} is replaced by its value.
     */
    fun tr(key: String, vararg args: Pair<String, Any>): String =
        args.fold(current[key] ?: english[key] ?: key) { text, (name, value) -> text.replace("{$name}", value.toString()) }

    /**
     * Wraps Minecraft's Language so translatable texts (Lattice titles) with the mod's keys read in
     * the current locale. Other keys go to the wrapped instance. Done again after a resource reload
     * replaces the instance.
     */
    fun injectIntoMinecraftLanguage() {
        val previous = class_2477.method_10517()
        if (previous !is PunLanguage) class_2477.method_29427(PunLanguage(previous))
    }

    private class PunLanguage(private val parent: class_2477) : class_2477() {
        override fun method_4679(key: String, fallback: String): String =
            if (key in english) tr(key) else parent.method_4679(key, fallback)

        override fun method_4678(key: String): Boolean = key in english || parent.method_4678(key)

        override fun method_29428(): Boolean = parent.method_29428()

        override fun method_30934(text: class_5348): class_5481 = parent.method_30934(text)
    }
}
