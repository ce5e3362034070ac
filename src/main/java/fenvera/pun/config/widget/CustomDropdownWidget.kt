package fenvera.pun.config.widget

import com.moulberry.lattice.WidgetFunction
import com.moulberry.lattice.widget.WidgetExtraFunctionality

import java.net.URI
import java.util.function.Consumer
import java.util.function.Supplier

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_1109
import net.minecraft.class_11909
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_3417
import net.minecraft.class_364
import net.minecraft.class_4185
import net.minecraft.class_6382

import org.lwjgl.glfw.GLFW

/**
 * A dropdown widget for Lattice config screens.
 *
 * The collapsed state is a single vanilla button showing the title and the current value.
 * When expanded, [DropdownPopup] lists every value below the button, drawn with plain
 * fill and text calls, and is handed to Lattice through [getPopup].
 *
 * Interaction:
 *  1. LEFT-CLICK on the button     → toggle expand/collapse
 *  2. LEFT-CLICK inside the popup  → select the item under the cursor
 *  3. LEFT-CLICK anywhere else     → close the popup (click-outside)
 *
 * An optional description line and an optional clickable link are drawn below the button.
 */
@Environment(EnvType.CLIENT)
class CustomDropdownWidget<T>(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val textRenderer: class_327,
    private val title: class_2561,
    private val values: Array<T>,
    initialValue: T,
    private val onValueChanged: Consumer<T>,
    private val labelProvider: ((T) -> String)? = null,
    private val descriptionText: String? = null,
    private val linkText: String? = null,
    private val linkUrl: String? = null,
) : class_339(x, y, width, height, class_2561.method_43470("")),
    WidgetExtraFunctionality {

    /**
     * Only the button is this tall. The description and link are drawn under it, which is why the
     * factory's base height is 22 (20 plus a 2-pixel gap).
     */
    private val BUTTON_HEIGHT = 20

    // ─── Vanilla Dropdown Styling Constants ───────────────────────────────────

    private val ITEM_PADDING = 4
    private val SEPARATOR_INSET = 4
    private val SELECTED_TEXT_OFFSET = 16
    private val NORMAL_TEXT_OFFSET = 6
    private val COLOR_BORDER = 0xFF000000.toInt()
    private val COLOR_BACKGROUND = 0xFF2D2D30.toInt()
    private val COLOR_SEPARATOR = 0xFF3E3E42.toInt()
    private val COLOR_HOVER = 0xFF3C5A99.toInt()
    private val COLOR_HOVER_HIGHLIGHT = 0xFF4A6DB5.toInt()
    private val COLOR_SELECTED = 0xFF3A3A3E.toInt()
    private val COLOR_CHECKMARK = 0xFF55FF55.toInt()
    private val COLOR_TEXT_HOVERED = 0xFFFFFFFF.toInt()
    private val COLOR_TEXT_SELECTED = 0xFFA0F0A0.toInt()
    private val COLOR_TEXT_DEFAULT = 0xFFD0D0D0.toInt()
    private val COLOR_LINK = 0xFF55AAFF.toInt()
    private val COLOR_LINK_HOVERED = 0xFF88CCFF.toInt()
    private val COLOR_DESCRIPTION = 0xFFFFFFFF.toInt()

    // ─── State ────────────────────────────────────────────────────────────────

    private var currentValue: T = initialValue
    private var expanded = false

    /** Previous mouse button-down state for detecting click transitions. */
    private var wasMouseDown = false

    /**
     * Set when a click on the button has already closed the popup, so the button's
     * following toggle is skipped once and the popup doesn't reopen right away.
     */
    private var suppressNextToggle = false

    /** Popup listing the values, drawn below the button while expanded. */
    private val dropdownPopup: DropdownPopup

    /** The button showing the title and the current value. */
    private var button: class_4185

    init {
        button = class_4185.method_46430(buildMessage()) { toggleDropdown() }
            .method_46434(x, y, width, BUTTON_HEIGHT)
            .method_46431()

        // Each row is the font height plus 4 pixels of padding. With a 9-pixel font a row is 13
        // pixels, and 3 values give a popup 3 * 13 + 4 = 43 pixels tall. The extra 4 covers the 2
        // pixels above the first row and 2 below the last.
        val itemHeight = textRenderer.field_2000 + ITEM_PADDING
        val popupHeight = values.size * itemHeight + 4
        dropdownPopup = DropdownPopup(x, y + BUTTON_HEIGHT, width, popupHeight, itemHeight)
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private fun getLabel(value: T): String =
        labelProvider?.invoke(value) ?: value.toString()

    private fun buildMessage(): class_2561 {
        // §r resets formatting so a formatting code in the label doesn't style the arrow.
        val arrow = if (expanded) " §r▲" else " §r▼"
        // The vanilla key takes the title and the value as its two arguments.
        return class_2561.method_43469(
            "options.generic_value",
            title,
            class_2561.method_43470(getLabel(currentValue) + arrow),
        )
    }

    // ─── State Management ─────────────────────────────────────────────────────

    /**
     * Toggles the expand/collapse state, unless the toggle is being suppressed once.
     */
    private fun toggleDropdown() {
        // Ignore one toggle after the popup already handled this click
        if (suppressNextToggle) {
            suppressNextToggle = false
            return
        }
        expanded = !expanded
        if (expanded) {
            wasMouseDown = true // The opening press must not count as a click outside
        }
        // The button text has to be rebuilt so the arrow follows the new state.
        button.method_25355(buildMessage())
    }

    /** Selects a value, reports it and closes the popup. */
    private fun selectValue(value: T) {
        // The value is stored before the consumer runs, and the consumer runs even when the
        // already selected value is picked again.
        currentValue = value
        onValueChanged.accept(value)
        // Closing last rebuilds the button text with the new label.
        closePopup()
    }

    /** Closes the popup and resets the button state. */
    private fun closePopup() {
        expanded = false
        button.method_25355(buildMessage())
    }

    // ─── Layout Sync ──────────────────────────────────────────────────────────

    override fun method_46421(x: Int) {
        super.method_46421(x)
        button.method_46421(x)
        dropdownPopup.method_46421(x)
    }

    /**
     * Y is not passed on to the popup, because the popup takes its y from the button each time it
     * renders or handles a click.
     */
    override fun method_46419(y: Int) {
        super.method_46419(y)
        button.method_46419(y)
    }

    /**
     * The popup always spans exactly the button's width.
     */
    override fun method_25358(width: Int) {
        super.method_25358(width)
        button.method_25358(width)
        dropdownPopup.method_25358(width)
    }

    // ─── Rendering ────────────────────────────────────────────────────────────

    override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // Draw the normal button
        button.method_25394(context, mouseX, mouseY, delta)

        if (expanded) {
            // Read the left mouse button directly to catch clicks outside the widget
            val windowHandle = class_310.method_1551().method_22683().method_4490()
            // This is polled once per frame, so a press counts only on the frame where it goes
            // from released to pressed.
            val leftButtonPressed = GLFW.glfwGetMouseButton(windowHandle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS

            // Detect single clicks manually
            if (leftButtonPressed && !wasMouseDown) {
                // If they clicked outside the button and the popup bounds, close it immediately
                val overButton = button.method_25405(mouseX.toDouble(), mouseY.toDouble())
                val popupX = dropdownPopup.method_46426()
                val popupY = dropdownPopup.method_46427()

                // These bounds are half-open, the same as isInsidePopupBounds.
                val popupOverX = popupX <= mouseX && mouseX < popupX + dropdownPopup.method_25368()
                val popupOverY = popupY <= mouseY && mouseY < popupY + dropdownPopup.method_25364()

                if (!overButton && !(popupOverX && popupOverY)) {
                    closePopup()
                }
            }
            // Tracking the state every frame makes a held button count as one press, not one press
            // per frame.
            wasMouseDown = leftButtonPressed
        } else {
            // While collapsed this stays false; opening sets it to true so the opening press is
            // ignored.
            wasMouseDown = false
        }

        // Draw Description
        var descYOffset = 2 + BUTTON_HEIGHT // offset relative to the button's y
        // With a 9-pixel font the description sits at button y + 22, which pushes the link to y +
        // 33.
        if (descriptionText != null) {
            context.method_51433(
                textRenderer,
                descriptionText,
                button.method_46426() + 2,
                button.method_46427() + descYOffset,
                COLOR_DESCRIPTION,
                false,
            )
            // The same step is repeated in the click handler and the factory height, so all three
            // must change together.
            descYOffset += textRenderer.field_2000 + 2
        }

        // Draw Link
        if (linkText != null) {
            val linkX = button.method_46426() + 2
            val linkY = button.method_46427() + descYOffset
            // The hit area is measured on linkText itself, without the underline prefix.
            val isHovered = linkX <= mouseX && mouseX < linkX + textRenderer.method_1727(linkText) &&
                linkY <= mouseY && mouseY < linkY + textRenderer.field_2000
            val linkColor = if (isHovered) COLOR_LINK_HOVERED else COLOR_LINK
            // §n underlines the link text.
            context.method_51433(textRenderer, "§n$linkText", linkX, linkY, linkColor, false)
        }
    }

    // ─── Input Handling ───────────────────────────────────────────────────────

    override fun method_25402(click: class_11909, doubled: Boolean): Boolean {
        val mouseX = click.comp_4798()
        val mouseY = click.comp_4799()

        // Check Link Click
        if (linkText != null && linkUrl != null) {
            // This must mirror the render layout exactly, or clicks land away from the drawn link.
            var descYOffset = 2 + BUTTON_HEIGHT
            if (descriptionText != null) descYOffset += textRenderer.field_2000 + 2

            val linkX = button.method_46426() + 2
            val linkY = button.method_46427() + descYOffset

            if (mouseX >= linkX && mouseX < linkX + textRenderer.method_1727(linkText) &&
                mouseY >= linkY && mouseY < linkY + textRenderer.field_2000
            ) {
                // A malformed linkUrl makes the URI constructor throw here.
                class_156.method_668().method_673(URI(linkUrl))
                playClickSound()
                return true
            }
        }

        // Toggle button click
        if (button.method_25405(mouseX, mouseY)) {
            // If the popup already closed on this click, suppressNextToggle turns this into a
            // no-op, but the click sound still plays.
            toggleDropdown()
            playClickSound()
            return true
        }

        // Clicks on the description, or on the link when it has no URL, are not consumed.
        return false
    }

    /** Plays the UI button click sound. */
    private fun playClickSound() {
        class_310.method_1551().method_1483().method_4873(
            class_1109.method_47978(class_3417.field_15015, 1.0f),
        )
    }

    /** The popup is only offered while the dropdown is expanded. */
    override fun getPopup(): class_364? = if (expanded) dropdownPopup else null

    override fun method_47399(builder: class_6382) {
        method_37021(builder)
    }

    // ─── Inner Vanilla Popup Class ────────────────────────────────────────────

    /**
     * Popup drawn below the button that lists every value in a simple vertical list.
     * Hover and selection states are drawn with plain fill primitives.
     */
    @Environment(EnvType.CLIENT)
    inner class DropdownPopup(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        private val itemHeight: Int,
    ) : class_339(x, y, width, height, class_2561.method_43470("")) {

        /**
         * Whether the mouse is inside the hover area of the item whose top is [itemY].
         */
        private fun isInsideItemArea(mouseX: Int, mouseY: Int, itemY: Int): Boolean =
            (method_46426() + 1) <= mouseX && mouseX < method_46426() + field_22758 - 1 &&
                itemY <= mouseY && mouseY < itemY + itemHeight

        /**
         * This covers the whole popup including the border, while the row test leaves out the
         * 1-pixel side columns.
         */
        private fun isInsidePopupBounds(mouseX: Int, mouseY: Int): Boolean =
            method_46426() <= mouseX && mouseX < method_46426() + field_22758 &&
                method_46427() <= mouseY && mouseY < method_46427() + field_22759

        override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
            // A collapsed popup draws nothing, even if it is still being rendered.
            if (!this@CustomDropdownWidget.expanded) return

            // Keep the popup anchored below the parent button
            method_46419(this@CustomDropdownWidget.button.method_46427() + BUTTON_HEIGHT)

            // 1. Border
            context.method_25294(
                method_46426(),
                method_46427(),
                method_46426() + field_22758,
                method_46427() + field_22759,
                COLOR_BORDER,
            )

            // 2. Background
            context.method_25294(
                method_46426() + 1,
                method_46427() + 1,
                method_46426() + field_22758 - 1,
                method_46427() + field_22759 - 1,
                COLOR_BACKGROUND,
            )

            // 3. Separator above items
            context.method_25294(
                method_46426() + 1,
                method_46427() + 1,
                method_46426() + field_22758 - 1,
                method_46427() + 2,
                COLOR_SEPARATOR,
            )

            // Rows start 2 pixels down, below the 1-pixel border and the 1-pixel top separator.
            var currentY = method_46427() + 2

            // 4. Draw all items directly — entire list is visible
            for (value in this@CustomDropdownWidget.values) {
                val isHovered = isInsideItemArea(mouseX, mouseY, currentY)
                // Equality uses equals, so duplicate values in the array are all marked selected.
                val isSelected = value == this@CustomDropdownWidget.currentValue

                // Hover / Selected background fill
                if (isHovered) {
                    context.method_25294(method_46426() + 1, currentY, method_46426() + field_22758 - 1, currentY + itemHeight, COLOR_HOVER)
                    context.method_25294(method_46426() + 1, currentY, method_46426() + field_22758 - 1, currentY + 1, COLOR_HOVER_HIGHLIGHT)
                } else if (isSelected) {
                    context.method_25294(method_46426() + 1, currentY, method_46426() + field_22758 - 1, currentY + itemHeight, COLOR_SELECTED)
                }

                // Separator between items (skip after last item)
                if (value != this@CustomDropdownWidget.values.last()) {
                    context.method_25294(
                        method_46426() + SEPARATOR_INSET,
                        currentY + itemHeight - 1,
                        method_46426() + field_22758 - SEPARATOR_INSET,
                        currentY + itemHeight,
                        COLOR_SEPARATOR,
                    )
                }

                // Text
                val textY = currentY + (itemHeight - this@CustomDropdownWidget.textRenderer.field_2000) / 2

                // Checkmark for selected item
                if (isSelected) {
                    // The checkmark sits at +4, inside the 16-pixel gutter that
                    // SELECTED_TEXT_OFFSET leaves. Unselected labels start at +6.
                    context.method_51433(
                        this@CustomDropdownWidget.textRenderer,
                        "✔",
                        method_46426() + 4,
                        textY,
                        COLOR_CHECKMARK,
                        false,
                    )
                }

                val textOffset = method_46426() + (if (isSelected) SELECTED_TEXT_OFFSET else NORMAL_TEXT_OFFSET)
                // The hover colour takes precedence over the selected colour.
                val textColor =
                    if (isHovered) COLOR_TEXT_HOVERED else if (isSelected) COLOR_TEXT_SELECTED else COLOR_TEXT_DEFAULT

                context.method_51433(
                    this@CustomDropdownWidget.textRenderer,
                    this@CustomDropdownWidget.getLabel(value),
                    textOffset,
                    textY,
                    textColor,
                    false,
                )

                currentY += itemHeight
            }
        }

        override fun method_25402(click: class_11909, doubled: Boolean): Boolean {
            // Collapsed, the popup lets the click through.
            if (!this@CustomDropdownWidget.expanded) return false

            // Auto re-anchor
            method_46419(this@CustomDropdownWidget.button.method_46427() + BUTTON_HEIGHT)

            // toInt truncates the coordinates, so the same pixel tests as in rendering apply.
            val mouseX = click.comp_4798().toInt()
            val mouseY = click.comp_4799().toInt()

            if (!isInsidePopupBounds(mouseX, mouseY)) {
                // A click on the button closes the popup here, so the button's toggle is skipped once
                if (this@CustomDropdownWidget.button.method_25405(mouseX.toDouble(), mouseY.toDouble())) {
                    this@CustomDropdownWidget.suppressNextToggle = true
                }
                this@CustomDropdownWidget.closePopup()
                // Clicks outside are consumed, so they don't reach anything under the popup.
                return true
            }

            // Walk all items to find which one was clicked
            var currentY = method_46427() + 2

            // The walk must use the same start (+2) and step (itemHeight) as rendering, or the
            // click selects a neighbouring row.
            for (value in this@CustomDropdownWidget.values) {
                if (isInsideItemArea(mouseX, mouseY, currentY)) {
                    this@CustomDropdownWidget.selectValue(value)
                    this@CustomDropdownWidget.playClickSound()
                    return true
                }
                currentY += itemHeight
            }

            // Clicked on the top separator or below the last item
            this@CustomDropdownWidget.closePopup()
            // The click is consumed either way, including on the 1-pixel side border that no row
            // counts as its own.
            return true
        }

        override fun method_47399(builder: class_6382) {
            method_37021(builder)
        }
    }

    // ─── Companion & Factory ──────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    companion object {
        /**
         * valueSupplier is read once, when the widget is built, and title is not used; Lattice's
         * widgetTitle is shown instead.
         */
        fun <T> create(
            title: String,
            values: Array<T>,
            valueSupplier: Supplier<T>,
            valueConsumer: Consumer<T>,
            labelProvider: ((T) -> String)? = null,
            descriptionText: String? = null,
            linkText: String? = null,
            linkUrl: String? = null,
        ): WidgetFunction {
            return WidgetFunction { textRenderer, widgetTitle, _, width ->
                val descHeight = if (descriptionText != null) textRenderer.field_2000 + 2 else 0
                val linkHeight = if (linkText != null) textRenderer.field_2000 + 4 else 0
                // The height is 22 for the button plus gap, font height + 2 for a description, and
                // font height + 4 for a link. With a 9-pixel font and both present: 22 + 11 + 13 =
                // 46. The widget is built at 0,0, and its position setters carry the button and
                // popup along.
                CustomDropdownWidget(0, 0, width, 22 + descHeight + linkHeight, textRenderer, widgetTitle, values, valueSupplier.get(), valueConsumer, labelProvider, descriptionText, linkText, linkUrl)
            }
        }
    }
}
