/*
 * Flattens a class_2561 tree depth-first into styled segments with absolute character ranges.
 * extractRange and getStyleAtPosition rebuild that list on every call, one to cut out a styled
 * window and one to find the style covering an index. mergeStylePreservingEvents separately
 * combines two styles and an optional hover.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_5250
import net.minecraft.class_7417
import net.minecraft.class_8828

@Environment(EnvType.CLIENT)
object TextUtils {
    /**
     * Positions count only string content across the whole tree. The range is half-open, and a
     * start at or past the end gives an empty result.
     */
    fun extractRange(text: class_2561, startChar: Int, endChar: Int): class_2561 {
        if (startChar >= endChar) {
            return class_2561.method_43473()
        }

        val segments = mutableListOf<StyledSegment>()
        // Single-element array so recursive calls share the running position
        val positionCounter = intArrayOf(0)

        flattenText(text, segments, positionCounter)

        return buildFromSegments(segments, startChar, endChar)
    }

    @Environment(EnvType.CLIENT)
    private data class StyledSegment(
        val text: String,
        val style: class_2583,
        val startPos: Int,
        val endPos: Int
    )

    /**
     * Adds the node's own content before it recurses into siblings, so offsets follow reading
     * order across all levels of the tree.
     */
    private fun flattenText(
        text: class_2561,
        segments: MutableList<StyledSegment>,
        positionCounter: IntArray
    ) {
        val content = getDirectContent(text)
        if (content.length > 0) {
            val startPos = positionCounter[0]
            segments.add(
                StyledSegment(
                    text = content,
                    style = text.method_10866(),
                    startPos = startPos,
                    endPos = startPos + content.length
                )
            )
            positionCounter[0] += content.length
        }

        for (sibling in text.method_10855()) {
            flattenText(sibling, segments, positionCounter)
        }
    }

    private fun getDirectContent(text: class_2561): String {
        val content: class_7417 = text.method_10851()
        // Any other kind of content counts as zero characters, so it shifts no offsets.
        return if (content is class_8828.class_2585) {
            content.comp_737()
        } else {
            ""
        }
    }

    private fun buildFromSegments(
        segments: List<StyledSegment>,
        startChar: Int,
        endChar: Int
    ): class_2561 {
        val result: class_5250 = class_2561.method_43473()

        for (segment in segments) {
            // A segment that ends exactly at startChar, or starts at endChar, adds nothing because
            // the range is half-open.
            if (segment.endPos <= startChar || segment.startPos >= endChar) {
                continue
            }

            // Example: segments "Hello" at 0-5 and "World" at 5-10 with range 3..7 give local
            // slices 3-5 and 0-2, which yield "lo" and then "Wo".
            val overlapStart = maxOf(segment.startPos, startChar)
            val overlapEnd = minOf(segment.endPos, endChar)

            val textStart = overlapStart - segment.startPos
            val textEnd = overlapEnd - segment.startPos

            val slicedText = segment.text.substring(textStart, textEnd)

            if (slicedText.isNotEmpty()) {
                // Each slice becomes its own sibling with its own style, so the result is flat.
                result.method_10852(
                    class_2561.method_43470(slicedText).method_10862(segment.style)
                )
            }
        }

        return result
    }

    fun getStyleAtPosition(text: class_2561, charPos: Int): class_2583 {
        val segments = mutableListOf<StyledSegment>()
        val positionCounter = intArrayOf(0)

        flattenText(text, segments, positionCounter)

        for (segment in segments) {
            if (charPos >= segment.startPos && charPos < segment.endPos) {
                return segment.style
            }
        }

        // Reached when the position is negative, at or past the total length, or the text has no
        // string content.
        return class_2583.field_24360
    }

    /**
     * Copies method_10970 and method_10955 from parentStyle only where newStyle lacks them. The
     * hover, however, is replaced whenever the parent hover or ourHover exists.
     */
    fun mergeStylePreservingEvents(newStyle: class_2583, parentStyle: class_2583, ourHover: class_2568?): class_2583 {
        var result = newStyle

        if (newStyle.method_10970() == null && parentStyle.method_10970() != null) {
            result = result.method_10958(parentStyle.method_10970())
        }

        val combinedHover = combineHoverEvents(parentStyle.method_10969(), ourHover)
        if (combinedHover != null) {
            result = result.method_10949(combinedHover)
        }

        if (newStyle.method_10955() == null && parentStyle.method_10955() != null) {
            result = result.method_10975(parentStyle.method_10955())
        }

        return result
    }

    /**
     * A single hover is returned unchanged. Two class_10613 hovers merge into the original text, a
     * blank line and then ours. Any other pairing keeps the original.
     */
    private fun combineHoverEvents(originalHover: class_2568?, ourHover: class_2568?): class_2568? {
        if (originalHover == null) return ourHover
        if (ourHover == null) return originalHover

        if (originalHover is class_2568.class_10613 && ourHover is class_2568.class_10613) {
            val originalText = originalHover.comp_3510()
            val ourText = ourHover.comp_3510()

            val combined: class_5250 = class_2561.method_43473()
            combined.method_10852(originalText)
            combined.method_10852(class_2561.method_43470("\n\n"))
            combined.method_10852(ourText)

            return class_2568.class_10613(combined)
        }
        return originalHover
    }
}
