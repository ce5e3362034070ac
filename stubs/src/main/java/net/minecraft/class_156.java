// Stand-in for Minecraft's Util (intermediary class_156): opening an address records it.
package net.minecraft;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_156 {
    /** Host seam: every address opened, in order. */
    public static final List<String> OPENED = new CopyOnWriteArrayList<>();
    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; }

    public static final class class_158 {
        public void method_673(URI uri) { OPENED.add(uri.toString()); }
    }
}
