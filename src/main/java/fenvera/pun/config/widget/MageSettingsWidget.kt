/*
 * Draws two side-by-side buttons on one config row: a wide one that flips the allow-mage setting
 * and a narrow one that flips the mage bypass setting. Both values live outside the widget. Each
 * press reads the current value through a supplier, stores its negation through the matching
 * consumer, then rebuilds that button's label. The outer widget draws nothing of its own and
 * passes moving, resizing, drawing and clicks on to the two buttons. It recomputes their positions
 * from its width, so the bypass button stays at the right edge.
 */
package fenvera.pun.config.widget

import fenvera.pun.i18n.TranslationManager
import java.util.function.Consumer
import java.util.function.Supplier
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_4185
import net.minecraft.class_6382
import net.minecraft.class_7919

/**
 * Widget for Allow Mage toggle with bypass button.
 * The bypass button is always displayed next to the main button.
 *
 * Layout: [ Allow Mage: ON/OFF ] [ BP ]
 */
@Environment(EnvType.CLIENT)
class MageSettingsWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val textRenderer: class_327,
    private val allowMageSupplier: Supplier<Boolean>,
    private val allowMageConsumer: Consumer<Boolean>,
    // Mage Bypass
    private val bypassSupplier: Supplier<Boolean>,
    private val bypassConsumer: Consumer<Boolean>
) : class_339(x, y, width, height, class_2561.method_43470("Allow Mage")) {

    /**
     * Both buttons are built in init from the stored values. Their labels are refreshed only by
     * this widget's own toggles, so a change made elsewhere shows up after the next press.
     */
    private var mainButton: class_4185
    private var bypassButton: class_4185

    init {
        mainButton = class_4185.method_46430(getMainMessage()) { toggleAllowMage() }
            .method_46434(x, y, getMainWidth(), BUTTON_HEIGHT).method_46431()

        bypassButton = class_4185.method_46430(getBypassMessage()) { toggleBypass() }
            .method_46434(x + getMainWidth() + GAP, y, BYPASS_WIDTH, BUTTON_HEIGHT)
            .method_46436(class_7919.method_47407(class_2561.method_43470(TranslationManager.tr("config.filters.mage_bypass_tooltip"))))
            .method_46431()
    }

    /**
     * The main button takes the width left after the fixed bypass button and the gap. For example,
     * a width of 200 gives 200 - 28 - 4 = 168 and puts the bypass button at x + 172.
     */
    private fun getMainWidth(): Int = field_22758 - BYPASS_WIDTH - GAP

    private fun getMainMessage(): class_2561 {
        // Legacy formatting codes make the status green and bold when on, red and bold when off.
        val status = if (allowMageSupplier.get()) "§a§lON" else "§c§lOFF"
        return class_2561.method_43470("${TranslationManager.tr("config.filters.allow_mage")}: $status")
    }

    private fun getBypassMessage(): class_2561 {
        return if (bypassSupplier.get()) {
            class_2561.method_43470("§a§lBP")
        } else {
            class_2561.method_43470("§7BP")
        }
    }

    private fun toggleAllowMage() {
        // The value is read before writing, so the new value is the negation of what the store
        // holds now, not of the label text.
        val newValue = !allowMageSupplier.get()
        allowMageConsumer.accept(newValue)
        mainButton.method_25355(getMainMessage())
    }

    private fun toggleBypass() {
        val newValue = !bypassSupplier.get()
        bypassConsumer.accept(newValue)
        bypassButton.method_25355(getBypassMessage())
    }

    override fun method_46421(x: Int) {
        super.method_46421(x)
        mainButton.method_46421(x)
        // The bypass button keeps its offset of main width plus gap from the new x.
        bypassButton.method_46421(x + getMainWidth() + GAP)
    }

    override fun method_46419(y: Int) {
        super.method_46419(y)
        mainButton.method_46419(y)
        bypassButton.method_46419(y)
    }

    override fun method_25358(width: Int) {
        super.method_25358(width)
        mainButton.method_25358(width - BYPASS_WIDTH - GAP)
        // The new width is used directly here. The bypass button is only moved to the new right
        // edge and keeps its fixed size.
        bypassButton.method_46421(method_46426() + (width - BYPASS_WIDTH - GAP) + GAP)
    }

    override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // Only the two buttons are drawn. The height passed to the constructor does not affect
        // them, because both are always BUTTON_HEIGHT tall.
        mainButton.method_25394(context, mouseX, mouseY, delta)
        bypassButton.method_25394(context, mouseX, mouseY, delta)
    }

    /**
     * The main button is tested first. A click in neither button, including the 4-pixel gap, is
     * reported as unhandled. The clicked button plays the click sound itself.
     */
    override fun method_25402(click: class_11909, doubled: Boolean): Boolean {
        val mouseX = click.comp_4798()
        val mouseY = click.comp_4799()

        if (mainButton.method_25405(mouseX, mouseY)) {
            return mainButton.method_25402(click, doubled)
        }
        if (bypassButton.method_25405(mouseX, mouseY)) {
            return bypassButton.method_25402(click, doubled)
        }
        return false
    }

    override fun method_47399(builder: class_6382) {
        method_37021(builder)
    }

    companion object {
        private const val BUTTON_HEIGHT = 20
        private const val GAP = 4
        private const val BYPASS_WIDTH = 28
    }
}
