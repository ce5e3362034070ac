// Stand-in for Minecraft's StringVisitable (intermediary class_5348).
package net.minecraft;

public interface class_5348 {
}
