// Stand-in for Lattice's WidgetExtraFunctionality: a widget's open popup gets clicks and scrolls first.
package com.moulberry.lattice.widget;

import net.minecraft.class_364;

public interface WidgetExtraFunctionality {
    default class_364 getPopup() { return null; }
}
