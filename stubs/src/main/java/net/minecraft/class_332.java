// Stand-in for Minecraft's DrawContext (intermediary class_332): renders nothing, records the drawn texts
// (raw, § codes kept, with the rectangle they cover) and fills ({x1, y1, x2, y2, color}).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public record Drawn(String text, int x, int y, int width, int height) {}

    public final List<Drawn> texts = new ArrayList<>();
    public final List<int[]> fills = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) { fills.add(new int[]{x1, y1, x2, y2, color}); }

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Drawn(text, x, y, renderer.method_1727(text), renderer.field_2000));
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        String s = text.getString();
        int w = renderer.method_1727(s);
        texts.add(new Drawn(s, centerX - w / 2, y, w, renderer.field_2000));
    }
}
