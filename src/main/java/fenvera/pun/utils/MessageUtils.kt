/*
 * Builds text components for messages and sends them through the object that
 * class_310.method_1551() returns. The level helpers such as sendError and sendInfo add a § code
 * and pass the message to sendMessageWithIndicator. That method picks a colour from the indicator
 * and can put the configured prefix in front, with its arrow recoloured, before passing both to
 * method_44811. The button builders attach a click event and hover text to a label; the action
 * buttons first register a lambda with ActionHandler and put the returned id into a command
 * string. The gradient builders append one component per character, each coloured by linear
 * interpolation between two packed RGB ints.
 */
package fenvera.pun.utils

import fenvera.pun.commands.InternalCommands
import fenvera.pun.config.ConfigManager

import java.net.URI

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_7591

@Environment(EnvType.CLIENT)
object MessageUtils {
    private const val COLOR_GREEN = 0x55FF55
    private const val COLOR_RED = 0xFF5555
    private const val COLOR_ORANGE = 0xFFAA00
    private const val COLOR_BLUE = 0x5555FF
    private const val COLOR_YELLOW = 0xFFEE00
    private const val COLOR_CYAN = 0x55FFFF
    private const val COLOR_GRAY = 0xAAAAAA
    /**
     * Colours are packed 0xRRGGBB ints; this mask and the two shifts unpack and repack the red,
     * green and blue bytes in interpolateColor.
     */
    private const val CHANNEL_MASK = 0xFF
    private const val RED_SHIFT = 16
    private const val GREEN_SHIFT = 8

    /**
     * Read again on every access instead of being cached, so each send uses whatever method_1551
     * returns at that moment.
     */
    private val client: class_310
        get() = class_310.method_1551()

    /**
     * URI(url) throws URISyntaxException for a malformed url, so the caller gets the exception
     * before any component is returned.
     */
    fun createOpenUrlText(label: String, url: String, hoverText: String): class_2561 =
        class_2561.method_43470(label).method_10862(
            class_2583.field_24360.method_10958(
                class_2558.class_10608(URI(url))
            ).method_10949(class_2568.class_10613(class_2561.method_43470(hoverText)))
        )

    /**
     * Rebuilt from ConfigManager.config.prefix on every read, so a changed prefix applies to the
     * next message.
     */
    val prefix: class_2561 get() = class_2561.method_43470(ConfigManager.config.prefix)

    fun getPrefixWithIndicatorColor(indicator: class_7591): class_2561 {
        val hexColor = getHexColorFromIndicator(indicator)
        val configPrefix = ConfigManager.config.prefix

        // Only the first matching arrow of the prefix gets the indicator colour
        val arrows = listOf("»", "→", "➤", "➜", "▶", "►", ">")
        // The order of the list decides which arrow wins, not where it sits in the prefix: for ">
        // Pun »" the loop tries "»" first, so "»" is coloured and the leading ">" stays plain
        // inside beforeArrow.
        for (arrow in arrows)
            if (configPrefix.contains(arrow)) {
                // substringBefore and substringAfter split at the first occurrence of this arrow,
                // so a second copy of it stays uncoloured in afterArrow.
                val beforeArrow = configPrefix.substringBefore(arrow)
                val afterArrow = configPrefix.substringAfter(arrow)

                return class_2561.method_43470(beforeArrow)
                    .method_10852(class_2561.method_43470(arrow).method_54663(hexColor))
                    .method_10852(class_2561.method_43470(afterArrow))
            }

        return class_2561.method_43470(configPrefix)
    }

    fun sendMessageWithPrefix(msg: String) {
        // When field_1724 is null the ?. call is skipped and the message is silently dropped.
        client.field_1724?.method_7353(prefix.method_27661().method_10852(class_2561.method_43470(msg)), false)
    }

    fun sendUnPrefixedMessageWithoutIndicator(msg: String) {
        client.field_1724?.method_7353(class_2561.method_43470(msg), false)
    }

    fun sendUnPrefixedMessageWithIndicator(msg: String, indicator: class_7591 = Indicators.PUN) {
        // Unlike sendMessageWithIndicator, this adds no colour and no prefix; it only passes the
        // indicator along.
        client.field_1705.method_1743().method_44811(class_2561.method_43470(msg), null, indicator)
    }

    fun sendComponentWithIndicator(text: class_2561, indicator: class_7591 = Indicators.PUN) {
        client.field_1705.method_1743().method_44811(text, null, indicator)
    }

    fun sendComponentWithoutIndicator(text: class_2561) {
        client.field_1705.method_1743().method_1812(text)
    }

    fun sendError(msg: String, prefix: Boolean = true) {
        // Because of the added § code the message always contains "§", so sendMessageWithIndicator
        // skips the indicator colour for the text; the indicator still colours the prefix arrow.
        sendMessageWithIndicator("§4$msg", Indicators.ERROR, prefix)
    }

    fun sendSuccess(msg: String, prefix: Boolean = true) {
        sendMessageWithIndicator("§a$msg", Indicators.SUCCESS, prefix)
    }

    fun sendWarning(msg: String, prefix: Boolean = true) {
        sendMessageWithIndicator("§c$msg", Indicators.WARNING, prefix)
    }

    fun sendInfo(msg: String, prefix: Boolean = true) {
        sendMessageWithIndicator("§e$msg", Indicators.INFO, prefix)
    }

    fun sendMessageWithIndicator(message: String, indicator: class_7591, withPrefix: Boolean = true) {
        // Any "§" anywhere in the message, including one the caller embeds, turns off the
        // indicator colour for the whole text.
        val messageText =
            if (message.contains("§")) class_2561.method_43470(message)
            else class_2561.method_43470(message).method_54663(getHexColorFromIndicator(indicator))

        val fullMessage =
            if (withPrefix)
                getPrefixWithIndicatorColor(indicator).method_27661().method_10852(messageText)
            else messageText

        client.field_1705.method_1743().method_44811(fullMessage, null, indicator)
    }

    private fun getHexColorFromIndicator(indicator: class_7591): Int {
        // Matching compares against the Indicators values by equality; two indicators share green,
        // two share red, and any indicator not listed falls back to gray.
        return when (indicator) {
            Indicators.SUCCESS, Indicators.PUN -> COLOR_GREEN
            Indicators.PUNRED, Indicators.ERROR -> COLOR_RED
            Indicators.WARNING -> COLOR_ORANGE
            Indicators.INFO -> COLOR_BLUE
            Indicators.UPDATE -> COLOR_YELLOW
            Indicators.DEBUG -> COLOR_CYAN
            else -> COLOR_GRAY
        }
    }

    /**
     * Unlike the other builders, this one does not wrap the label in brackets; buttonColor is
     * joined directly in front of it.
     */
    fun createButton(label: String, buttonColor: String, hoverText: String, commandToExecute: String): class_2561 =
        class_2561.method_43470(buttonColor + label)
            .method_27694 {
                it.method_10958(class_2558.class_10609(commandToExecute))
                    .method_10949(class_2568.class_10613(class_2561.method_43470(hoverText)))
            }

    /**
     * The shown text is the colour followed by the bracketed label: colour "X" and label "Copy"
     * give "X[Copy]".
     */
    fun createCopyButton(label: String, color: String, hover: String, text: String): class_2561 =
        class_2561.method_43470("$color[$label]")
            .method_27694 {
                it.method_10958(class_2558.class_10606(text))
                    .method_10949(class_2568.class_10613(class_2561.method_43470(hover)))
            }

    fun createSuggestButton(label: String, color: String, hover: String, cmd: String): class_2561 =
        class_2561.method_43470("$color[$label]").method_27694 {
            it.method_10958(class_2558.class_10610(cmd))
                .method_10949(class_2568.class_10613(class_2561.method_43470(hover)))
        }

    fun createActionButton(label: String, color: String, hover: String, action: () -> Unit): class_2561 {
        // The lambda is registered as soon as the button is built, whether or not anyone clicks
        // it; the id ends up in "<commandPrefix> action <id>".
        val actionId = ActionHandler.register(action)
        return class_2561.method_43470("$color[$label]")
            .method_27694 {
                it.method_10958(class_2558.class_10609("${InternalCommands.commandPrefix} action $actionId"))
                    .method_10949(class_2568.class_10613(class_2561.method_43470(hover)))
            }
    }

    fun createRetryableActionButton(label: String, color: String, hover: String, action: () -> Unit): class_2561 {
        // Gives the same click command as createActionButton; only the registration call differs.
        val actionId = ActionHandler.registerRetryable(action)
        return class_2561.method_43470("$color[$label]")
            .method_27694 {
                it.method_10958(class_2558.class_10609("${InternalCommands.commandPrefix} action $actionId"))
                    .method_10949(class_2568.class_10613(class_2561.method_43470(hover)))
            }
    }

    private fun lerp(a: Int, b: Int, t: Float): Int {
        // t is clamped to 0..1 and toInt truncates toward zero, so lerp(0, 255, 0.5f) gives 127.5
        // and then 127.
        return (a + (b - a) * t.coerceIn(0f, 1f)).toInt()
    }

    private fun interpolateColor(startColor: Int, endColor: Int, t: Float): Int {
        // Each channel is interpolated on its own: start 0xFF0000, end 0x0000FF and t 0.5 give red
        // 127, green 0 and blue 127, packed as 0x7F007F; any bits above the low 24 are masked
        // away.
        val r = lerp((startColor shr RED_SHIFT) and CHANNEL_MASK, (endColor shr RED_SHIFT) and CHANNEL_MASK, t)
        val g = lerp((startColor shr GREEN_SHIFT) and CHANNEL_MASK, (endColor shr GREEN_SHIFT) and CHANNEL_MASK, t)
        val b = lerp(startColor and CHANNEL_MASK, endColor and CHANNEL_MASK, t)
        return (r shl RED_SHIFT) or (g shl GREEN_SHIFT) or b
    }

    fun createGradientText(text: String, startColor: Int, endColor: Int): class_2561 {
        val root = class_2561.method_43473()
        for (i in text.indices) {
            // t runs from 0 at the first character to 1 at the last; a single character uses 0 so
            // nothing is divided by zero, and empty text returns the empty root.
            val t = if (text.length == 1) 0f else i.toFloat() / (text.length - 1)
            val color = interpolateColor(startColor, endColor, t)
            val charText = class_2561.method_43470(text[i].toString()).method_54663(color)
            root.method_10852(charText)
        }
        return root
    }

    fun createGradientHeaderLine(title: String,
                                 lineLength: Int,
                                 startColor: Int,
                                 endColor: Int,
                                 side: LineSide = LineSide.BOTH
    ): class_2561 {
        val root = class_2561.method_43473()
        // lineChar is a space, so the line segments differ from the title only by the
        // method_36140(true) style set below.
        val lineChar = " "
        // String.repeat throws IllegalArgumentException when lineLength is negative.
        val fullText = when (side) {
            LineSide.BOTH -> "${lineChar.repeat(lineLength)} $title ${lineChar.repeat(lineLength)}"
            LineSide.LEFT -> "${lineChar.repeat(lineLength)} $title"
            LineSide.RIGHT -> "$title ${lineChar.repeat(lineLength)}"
        }
        val lineEndIndex = when (side) {
            LineSide.BOTH, LineSide.LEFT -> lineLength
            LineSide.RIGHT -> 0
        }
        // For BOTH with lineLength 3 and title "Hi", fullText has 10 chars: indices 0..2 are the
        // left line, 3..6 are " Hi ", and this gives 3 + 1 + 2 + 1 = 7, so indices 7..9 are the
        // right line.
        val secondLineStartIndex = when (side) {
            LineSide.BOTH -> lineLength + 1 + title.length + 1
            LineSide.LEFT -> fullText.length
            LineSide.RIGHT -> title.length + 1
        }

        for (i in fullText.indices) {
            // The side checks make lineEndIndex irrelevant for RIGHT and secondLineStartIndex
            // irrelevant for LEFT; each side marks only its own segment.
            val isLeftLine = side != LineSide.RIGHT && i < lineEndIndex
            val isRightLine = side != LineSide.LEFT && i >= secondLineStartIndex
            // The gradient runs across all of fullText, title included, so the title characters
            // get middle colours rather than the start or end colour.
            val t = if (fullText.length <= 1) 0f else i.toFloat() / (fullText.length - 1)
            val charText = class_2561.method_43470(fullText[i].toString()).method_54663(interpolateColor(startColor, endColor, t))
            if (isLeftLine || isRightLine)
                charText.method_10862(charText.method_10866().method_36140(true))
            root.method_10852(charText)
        }
        return root
    }

    fun createGradientStrikethroughLine(length: Int, startColor: Int, endColor: Int): class_2561 {
        val root = class_2561.method_43473()
        for (i in 0 until length) {
            // Every character is a space given the method_36140(true) style; a length of zero or
            // less leaves the root empty.
            val t = if (length == 1) 0f else i.toFloat() / (length - 1)
            val charText = class_2561.method_43470(" ").method_54663(interpolateColor(startColor, endColor, t))
            charText.method_10862(charText.method_10866().method_36140(true))
            root.method_10852(charText)
        }
        return root
    }
}
