// Stand-in for Lattice's @LatticeWidgetCustom: the owner's method (Supplier, Consumer) -> WidgetFunction builds the widget.
package com.moulberry.lattice.annotation.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LatticeWidgetCustom {
    String function();
}
