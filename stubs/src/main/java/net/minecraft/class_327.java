// Stand-in for Minecraft's TextRenderer (intermediary class_327): 9 px high, 6 px per character, § codes take no room.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) { return 6 * text.replaceAll("§.", "").length(); }
}
