// Stand-in for Minecraft's Slot (intermediary class_1735).
package net.minecraft;

public class class_1735 {
    public final int field_7874;
    private final class_1799 stack;

    public class_1735(int id, class_1799 stack) {
        this.field_7874 = id;
        this.stack = stack;
    }

    /**
     * Returns the stack fixed at construction; Minecraft's slot reads its inventory.
     */
    public class_1799 method_7677() { return stack; }
}
