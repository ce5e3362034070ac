/*
 * Wraps a single full-width button that flips one boolean setting and shows the label followed by
 * a coloured ON or OFF. The value lives outside the widget. Each press reads it through the
 * supplier, stores the negation through the consumer, then rebuilds the label. Position, width,
 * drawing and clicks are all forwarded to the inner button. The companion factory adapts the
 * widget to a Lattice WidgetFunction.
 */
package fenvera.pun.config.widget

import com.moulberry.lattice.WidgetFunction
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

/**
 * Toggle widget with properly styled button.
 */
@Environment(EnvType.CLIENT)
class StyledToggleWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val textRenderer: class_327,
    private val label: String,
    private val valueSupplier: Supplier<Boolean>,
    private val valueConsumer: Consumer<Boolean>
) : class_339(x, y, width, height, class_2561.method_43470(label)) {

    private var button: class_4185

    init {
        button = class_4185.method_46430(buildMessage()) { toggle() }
            .method_46434(x, y, width, BUTTON_HEIGHT)
            .method_46431()
    }

    private fun buildMessage(): class_2561 {
        // The label is read from the supplier only here, at construction and after each toggle, so
        // changes made elsewhere show up only after the next toggle.
        val status = if (valueSupplier.get()) "§a§lON" else "§c§lOFF"
        return class_2561.method_43470("$label: $status")
    }

    private fun toggle() {
        val newValue = !valueSupplier.get()
        valueConsumer.accept(newValue)
        button.method_25355(buildMessage())
    }

    override fun method_46421(x: Int) {
        super.method_46421(x)
        button.method_46421(x)
    }

    override fun method_46419(y: Int) {
        super.method_46419(y)
        button.method_46419(y)
    }

    override fun method_25358(width: Int) {
        super.method_25358(width)
        // Height is not forwarded, so the button stays BUTTON_HEIGHT tall.
        button.method_25358(width)
    }

    override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        button.method_25394(context, mouseX, mouseY, delta)
    }

    override fun method_25402(click: class_11909, doubled: Boolean): Boolean {
        val mouseX = click.comp_4798()
        val mouseY = click.comp_4799()
        // Clicks off the button are unhandled. Clicks on it go through the button, which plays the
        // click sound, then its press action, which toggles the value.
        return if (button.method_25405(mouseX, mouseY)) {
            button.method_25402(click, doubled)
        } else false
    }

    override fun method_47399(builder: class_6382) {
        method_37021(builder)
    }

    companion object {
        private const val BUTTON_HEIGHT = 20

        fun create(
            label: String,
            valueSupplier: Supplier<Boolean>,
            valueConsumer: Consumer<Boolean>
        ): WidgetFunction {
            // The renderer and width come from the caller, and the two middle arguments are
            // ignored. The widget starts at 0, 0 and is placed through the overridden setters,
            // which move the button with it.
            return WidgetFunction { textRenderer, _, _, width ->
                StyledToggleWidget(0, 0, width, BUTTON_HEIGHT, textRenderer, label, valueSupplier, valueConsumer)
            }
        }
    }
}
