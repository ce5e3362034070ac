// Stand-in for Minecraft's Tooltip (intermediary class_7919): holds the tooltip text.
package net.minecraft;

public final class class_7919 {
    public final class_2561 message;

    private class_7919(class_2561 message) { this.message = message; }

    public static class_7919 method_47407(class_2561 content) { return new class_7919(content); }
}
