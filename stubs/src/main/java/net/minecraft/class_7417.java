// Stand-in for Minecraft's TextContent (intermediary class_7417); getString gives its own plain text.
package net.minecraft;

public interface class_7417 {
    String getString();
}
