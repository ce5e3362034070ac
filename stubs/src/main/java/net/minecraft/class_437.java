// Stand-in for Minecraft's Screen (intermediary class_437). Children added in init are drawn and get clicks and
// scrolls in order. Host surface: method_25423 (init), method_25394 into a new class_332 (then read its texts),
// method_25402 / method_25401 at a point, hostType (text into the focused text field), method_25419 (close).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    protected final class_2561 field_22785;
    public int field_22789, field_22790;
    protected class_327 field_22793 = new class_327();
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; }

    public void method_25423(int width, int height) {
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : children) child.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 child : children) if (child.method_25402(click, doubled)) return true;
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_339 child : children) if (child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        return false;
    }

    public boolean hostType(String text) { return false; }

    public boolean method_25421() { return true; }

    public boolean method_25422() { return true; }

    public void method_25419() { class_310.method_1551().method_1507(null); }
}
