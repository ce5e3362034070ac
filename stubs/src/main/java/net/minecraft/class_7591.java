// Stand-in for Minecraft's MessageIndicator (intermediary class_7591).
package net.minecraft;

public record class_7591(int indicatorColor, class_7592 icon, class_2561 text, String loggedName) {
    public enum class_7592 {
    }
}
