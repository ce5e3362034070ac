// Stand-in for Minecraft's ItemStack (intermediary class_1799): only its name.
package net.minecraft;

public class class_1799 {
    private final class_2561 name;

    public class_1799(class_2561 name) { this.name = name; }

    public class_2561 method_7964() { return name; }
}
