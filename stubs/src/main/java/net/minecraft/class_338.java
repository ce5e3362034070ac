// Stand-in for Minecraft's ChatHud (intermediary class_338): keeps every added line.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

public class class_338 {
    /** Host seam: mixin @ModifyVariable(HEAD) hooks on addMessage's text, run in order. */
    public static final List<UnaryOperator<class_2561>> HEAD_HOOKS = new CopyOnWriteArrayList<>();

    /** Host seam: the lines shown, oldest first. */
    public final List<class_2561> lines = new CopyOnWriteArrayList<>();

    public void method_1812(class_2561 message) {
        method_44811(message, null, null);
    }

    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        for (UnaryOperator<class_2561> hook : HEAD_HOOKS) message = hook.apply(message);
        lines.add(message);
    }
}
