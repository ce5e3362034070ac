/*
 * Shows one of the RequiredKuudraRuns entries on a 20-pixel-high button and steps through the
 * entries in declaration order when clicked or scrolled. The widget keeps no value of its own:
 * each step reads the current entry from runsSupplier, passes the next one to runsConsumer and
 * then rebuilds the button label from the supplier. Position and width changes are passed on to
 * the button so that drawing and hit-testing follow the widget.
 */
package fenvera.pun.config.widget

import fenvera.pun.utils.RequiredKuudraRuns

import java.util.function.Consumer
import java.util.function.Supplier

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_1109
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_3417
import net.minecraft.class_4185
import net.minecraft.class_6382

@Environment(EnvType.CLIENT)
class KuudraRunsWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val textRenderer: class_327,
    private val title: class_2561,
    private val runsSupplier: Supplier<RequiredKuudraRuns>,
    private val runsConsumer: Consumer<RequiredKuudraRuns>,
) : class_339(x, y, width, height, title) {

    /**
     * Its press callback always steps forward; the override of method_25402 below chooses the
     * direction by mouse button.
     */
    private var selectorButton: class_4185

    init {
        selectorButton = class_4185.method_46430(getSelectorMessage()) { cycleValue(forward = true) }
            .method_46434(x, y, width, 20)
            .method_46431()
    }

    private fun getSelectorMessage(): class_2561 = class_2561.method_43470(runsSupplier.get().displayName)

    private fun cycleValue(forward: Boolean) {
        val values = RequiredKuudraRuns.entries
        val current = runsSupplier.get()
        // If the supplier returns a value that is not in entries, this is -1, so forward gives 0
        // and backward gives size - 2.
        val currentIndex = values.indexOf(current)
        // Wraps at both ends. For example, with 3 entries at index 0, backward gives (0 - 1 + 3) %
        // 3 = 2, the last entry.
        val nextIndex = if (forward) {
            (currentIndex + 1) % values.size
        } else {
            (currentIndex - 1 + values.size) % values.size
        }
        runsConsumer.accept(values[nextIndex])
        // This runs after the consumer, so the label shows whatever the supplier returns at that
        // point.
        selectorButton.method_25355(getSelectorMessage())
    }

    override fun method_46421(x: Int) {
        super.method_46421(x)
        selectorButton.method_46421(x)
    }

    override fun method_46419(y: Int) {
        super.method_46419(y)
        selectorButton.method_46419(y)
    }

    override fun method_25358(width: Int) {
        super.method_25358(width)
        selectorButton.method_25358(width)
    }

    override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        selectorButton.method_25394(context, mouseX, mouseY, delta)
    }

    override fun method_25402(click: class_11909, doubled: Boolean): Boolean {
        val mouseX = click.comp_4798()
        val mouseY = click.comp_4799()
        if (selectorButton.method_25405(mouseX, mouseY)) {
            val button = click.method_74245()
            // 0 steps forward and 1 steps backward. Any other button still plays the sound and
            // consumes the click without a change.
            if (button == 0) {
                cycleValue(forward = true)
            } else if (button == 1) {
                cycleValue(forward = false)
            }
            playButtonSound()
            return true
        }
        return false
    }

    private fun playButtonSound() {
        class_310.method_1551().method_1483().method_4873(
            class_1109.method_47978(class_3417.field_15015, 1.0f),
        )
    }

    override fun method_25401(
        mouseX: Double,
        mouseY: Double,
        horizontalAmount: Double,
        verticalAmount: Double,
    ): Boolean {
        if (selectorButton.method_25405(mouseX, mouseY)) {
            // A positive vertical amount steps forward. Zero or negative steps backward.
            cycleValue(forward = verticalAmount > 0)
            playButtonSound()
            return true
        }
        return false
    }

    override fun method_47399(builder: class_6382) {
        method_37021(builder)
    }

    @Environment(EnvType.CLIENT)
    companion object
}
