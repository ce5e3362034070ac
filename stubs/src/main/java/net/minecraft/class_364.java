// Stand-in for Minecraft's Element (intermediary class_364): an input receiver.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }

    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }

    default boolean method_25405(double mouseX, double mouseY) { return false; }
}
