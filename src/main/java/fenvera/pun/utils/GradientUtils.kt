/*
 * Builds a text component whose characters are coloured along a gradient through a list of hex
 * colour strings. Empty text, no colours and a single colour are returned directly. Otherwise each
 * character's position becomes a progress from 0 to 1, interpolateColors picks the two
 * neighbouring colours for it, and interpolateRgb blends their channels linearly.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_5251

@Environment(EnvType.CLIENT)
object GradientUtils {
    fun applyGradient(text: String, colors: List<String>): class_2561 {
        if (text.isEmpty()) return class_2561.method_43473()
        if (colors.isEmpty()) return class_2561.method_43470(text)
        if (colors.size == 1) {
            val color = parseHexColor(colors[0])
            return class_2561.method_43470(text).method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(color)))
        }
        val result = class_2561.method_43473()
        val chars = text.toCharArray()
        val totalChars = chars.size
        chars.forEachIndexed { index, char ->
            val progress = if (totalChars > 1) index.toFloat() / (totalChars - 1) else 0f
            val color = interpolateColors(colors, progress)
            val charText = class_2561.method_43470(char.toString())
                .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(color)))
            result.method_10852(charText)
        }
        return result
    }
    private fun interpolateColors(colors: List<String>, progress: Float): Int {
        if (colors.size == 1) return parseHexColor(colors[0])
        val segments = colors.size - 1
        val scaledProgress = progress * segments
        // The clamp keeps progress 1 in the last segment. With 3 colours there are 2 segments, so
        // progress 1 scales to 2, the index is clamped to 1 and segmentProgress is 1, giving
        // exactly the last colour.
        val segmentIndex = scaledProgress.toInt().coerceIn(0, segments - 1)
        val segmentProgress = scaledProgress - segmentIndex
        val startColor = parseHexColor(colors[segmentIndex])
        val endColor = parseHexColor(colors[segmentIndex + 1])
        return interpolateRgb(startColor, endColor, segmentProgress)
    }
    private fun interpolateRgb(startColor: Int, endColor: Int, progress: Float): Int {
        val startR = (startColor shr 16) and 0xFF
        val startG = (startColor shr 8) and 0xFF
        val startB = startColor and 0xFF
        val endR = (endColor shr 16) and 0xFF
        val endG = (endColor shr 8) and 0xFF
        val endB = endColor and 0xFF
        // Truncating blend per channel: start 0, end 255 and progress 0.5 give 127.
        val r = (startR + (endR - startR) * progress).toInt().coerceIn(0, 255)
        val g = (startG + (endG - startG) * progress).toInt().coerceIn(0, 255)
        val b = (startB + (endB - startB) * progress).toInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }
    private fun parseHexColor(hex: String): Int {
        val cleaned = hex.removePrefix("#")
        // Shorthand doubles each digit, so "#F80" becomes FF8800. Any other length falls back to
        // white.
        return when (cleaned.length) {
            3 -> {
                val r = cleaned[0].toString().repeat(2)
                val g = cleaned[1].toString().repeat(2)
                val b = cleaned[2].toString().repeat(2)
                "$r$g$b".toInt(16)
            }
            6 -> cleaned.toInt(16)
            else -> 0xFFFFFF
        }
    }
}
