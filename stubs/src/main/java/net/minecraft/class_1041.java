// Stand-in for Minecraft's Window (intermediary class_1041): a non-zero handle and a fixed scaled size.
package net.minecraft;

public final class class_1041 {
    public long method_4490() { return 1L; }

    public int method_4486() { return 960; }

    public int method_4502() { return 540; }
}
