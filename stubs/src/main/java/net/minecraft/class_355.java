// Stand-in for Minecraft's PlayerListHud (intermediary class_355): the tab list name, through the mixin hooks.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class class_355 {
    /** Host seam: mixin @Inject(RETURN) hooks on getPlayerName; a cancelling hook's value is returned. */
    public static final List<BiConsumer<class_640, CallbackInfoReturnable<class_2561>>> RETURN_HOOKS = new CopyOnWriteArrayList<>();

    public class_2561 method_1918(class_640 entry) {
        class_2561 name = entry.method_2971() != null ? entry.method_2971().method_27661() : class_2561.method_43470(entry.method_2966().name());
        for (BiConsumer<class_640, CallbackInfoReturnable<class_2561>> hook : RETURN_HOOKS) {
            CallbackInfoReturnable<class_2561> cir = new CallbackInfoReturnable<>("getPlayerName", true, name);
            hook.accept(entry, cir);
            if (cir.isCancelled()) return cir.getReturnValue();
        }
        return name;
    }
}
