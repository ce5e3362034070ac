// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a placed widget with a message.
package net.minecraft;

public abstract class class_339 implements class_364 {
    private int x, y;
    protected int field_22758, field_22759;
    private class_2561 message;
    private class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public void method_25358(int width) { this.field_22758 = width; }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public int method_25368() { return field_22758; }

    public int method_25364() { return field_22759; }

    public void method_25355(class_2561 message) { this.message = message; }

    public class_2561 method_25369() { return message; }

    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }

    /**
     * Draws unconditionally; Minecraft's widget skips invisible widgets and updates its hovered
     * state first.
     */
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) { method_48579(context, mouseX, mouseY, delta); }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Checks bounds only; Minecraft's widget also requires being active and visible.
        return mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    // A left click on the widget is taken.
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return click.method_74245() == 0 && method_25405(click.comp_4798(), click.comp_4799());
    }

    protected abstract void method_47399(class_6382 builder);

    protected void method_37021(class_6382 builder) {}
}
