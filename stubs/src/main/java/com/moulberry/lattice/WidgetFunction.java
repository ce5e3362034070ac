// Stand-in for Lattice's WidgetFunction: builds an option's widget.
package com.moulberry.lattice;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_339;

@FunctionalInterface
public interface WidgetFunction {
    class_339 create(class_327 textRenderer, class_2561 title, class_2561 description, int width);
}
