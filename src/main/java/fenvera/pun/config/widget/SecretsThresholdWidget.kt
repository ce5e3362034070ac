/*
 * Lets the user pick a required-secrets threshold from one of two enums, chosen by a stored mode
 * flag. It uses a wide selector button with a narrow mode toggle button beside it. The mode flag
 * and both chosen values live outside the widget behind supplier and consumer pairs. The selector
 * shows and edits only the enum of the current mode and leaves the other mode's choice untouched.
 * Clicks and scrolls over the selector step through the enum entries with wraparound and are
 * handled here directly, while clicks on the toggle go through that button's own press action.
 * Moving and resizing keep the toggle at the right edge.
 */
package fenvera.pun.config.widget

import fenvera.pun.utils.RequiredSecrets
import fenvera.pun.utils.RequiredSecretsPerRun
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

/**
 * A dropdown widget cycling through [RequiredSecrets] or [RequiredSecretsPerRun] values,
 * with a toggle button to switch between the two modes.
 *
 * - Left click or scroll up: next value
 * - Right click or scroll down: previous value
 * - Toggle button: switches between Total mode ("S") and Per Run mode ("S/R")
 *
 * @param secretsSupplier       [RequiredSecrets] state getter (total mode)
 * @param secretsConsumer       [RequiredSecrets] state setter (total mode)
 * @param secretsPerRunSupplier [RequiredSecretsPerRun] state getter (per run mode)
 * @param secretsPerRunConsumer [RequiredSecretsPerRun] state setter (per run mode)
 * @param modeSupplier          Mode state getter (true = per run, false = total)
 * @param modeConsumer          Mode state setter
 */
@Environment(EnvType.CLIENT)
class SecretsThresholdWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val textRenderer: class_327,
    private val title: class_2561,
    private val secretsSupplier: Supplier<RequiredSecrets>,
    private val secretsConsumer: Consumer<RequiredSecrets>,
    private val secretsPerRunSupplier: Supplier<RequiredSecretsPerRun>,
    private val secretsPerRunConsumer: Consumer<RequiredSecretsPerRun>,
    private val modeSupplier: Supplier<Boolean>,
    private val modeConsumer: Consumer<Boolean>
) : class_339(x, y, width, height, title) {

    /**
     * The selector's own press action, which steps forward, runs only if something presses the
     * button directly. Mouse clicks over the selector are handled in method_25402 without calling
     * it.
     */
    private var selectorButton: class_4185
    private var toggleButton: class_4185

    init {
        selectorButton = class_4185.method_46430(getSelectorMessage()) { cycleValue(forward = true) }
            .method_46434(x, y, getDropdownWidth(), BUTTON_HEIGHT)
            .method_46431()

        toggleButton = class_4185.method_46430(getToggleMessage()) { toggleMode() }
            .method_46434(x + getDropdownWidth() + GAP, y, TOGGLE_WIDTH, BUTTON_HEIGHT)
            .method_46431()
    }

    /**
     * For example, a width of 200 gives a selector of 200 - 32 - 4 = 164 and puts the toggle at x
     * + 168.
     */
    private fun getDropdownWidth(): Int = field_22758 - TOGGLE_WIDTH - GAP

    private fun isSecretsPerRunMode(): Boolean = modeSupplier.get()

    private fun getSelectorMessage(): class_2561 {
        // The mode is read on every call, so once toggleMode has stored the new flag this returns
        // the other enum's stored value.
        val value = if (isSecretsPerRunMode()) {
            secretsPerRunSupplier.get().displayName
        } else {
            secretsSupplier.get().displayName
        }
        return class_2561.method_43470(value)
    }

    private fun getToggleMessage(): class_2561 {
        return class_2561.method_43470(if (isSecretsPerRunMode()) "S/R" else "S")
    }

    private fun cycleValue(forward: Boolean) {
        if (isSecretsPerRunMode()) {
            val values = RequiredSecretsPerRun.entries
            val current = secretsPerRunSupplier.get()
            val currentIndex = values.indexOf(current)
            // Stepping wraps both ways. With 5 entries, forward from index 4 gives (4 + 1) % 5 =
            // 0, and backward from index 0 gives (0 - 1 + 5) % 5 = 4. Adding the size keeps the
            // remainder non-negative.
            val nextIndex = if (forward) {
                (currentIndex + 1) % values.size
            } else {
                (currentIndex - 1 + values.size) % values.size
            }
            secretsPerRunConsumer.accept(values[nextIndex])
        } else {
            val values = RequiredSecrets.entries
            val current = secretsSupplier.get()
            val currentIndex = values.indexOf(current)
            // This is the same wraparound stepping as the per-run branch, done over the total-mode
            // enum.
            val nextIndex = if (forward) {
                (currentIndex + 1) % values.size
            } else {
                (currentIndex - 1 + values.size) % values.size
            }
            secretsConsumer.accept(values[nextIndex])
        }
        // The label is rebuilt from the supplier after writing, so it shows whatever the store now
        // holds.
        selectorButton.method_25355(getSelectorMessage())
    }

    private fun toggleMode() {
        // Only the flag changes and neither stored value is reset, so switching back shows the
        // earlier choice again. Both labels are refreshed because the selector text depends on the
        // mode.
        val newMode = !isSecretsPerRunMode()
        modeConsumer.accept(newMode)
        toggleButton.method_25355(getToggleMessage())
        selectorButton.method_25355(getSelectorMessage())
    }

    override fun method_46421(x: Int) {
        super.method_46421(x)
        selectorButton.method_46421(x)
        toggleButton.method_46421(x + getDropdownWidth() + GAP)
    }

    override fun method_46419(y: Int) {
        super.method_46419(y)
        selectorButton.method_46419(y)
        toggleButton.method_46419(y)
    }

    override fun method_25358(width: Int) {
        super.method_25358(width)
        selectorButton.method_25358(width - TOGGLE_WIDTH - GAP)
        // The toggle is moved to the new right edge and is not resized.
        toggleButton.method_46421(method_46426() + (width - TOGGLE_WIDTH - GAP) + GAP)
    }

    override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        selectorButton.method_25394(context, mouseX, mouseY, delta)
        toggleButton.method_25394(context, mouseX, mouseY, delta)
    }

    override fun method_25402(click: class_11909, doubled: Boolean): Boolean {
        val mouseX = click.comp_4798()
        val mouseY = click.comp_4799()

        if (selectorButton.method_25405(mouseX, mouseY)) {
            // Button 0 steps forward and button 1 steps backward. Any other button changes
            // nothing, but it still plays the sound and reports the click as handled.
            val button = click.method_74245()
            when (button) {
                0 -> cycleValue(forward = true)
                1 -> cycleValue(forward = false)
            }
            // The sound is played here because the click is never passed to the selector button.
            playButtonSound()
            return true
        }

        if (toggleButton.method_25405(mouseX, mouseY)) {
            return toggleButton.method_25402(click, doubled)
        }

        return false
    }

    private fun playButtonSound() {
        class_310.method_1551().method_1483().method_4873(
            class_1109.method_47978(class_3417.field_15015, 1.0f)
        )
    }

    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (selectorButton.method_25405(mouseX, mouseY)) {
            // Any vertical amount above zero steps forward, and zero or below steps backward.
            // Scrolling over the toggle or the gap is left unhandled.
            cycleValue(forward = verticalAmount > 0)
            playButtonSound()
            return true
        }
        return false
    }

    override fun method_47399(builder: class_6382) {
        method_37021(builder)
    }

    companion object {
        private const val BUTTON_HEIGHT = 20
        private const val GAP = 4
        private const val TOGGLE_WIDTH = 32
    }
}
