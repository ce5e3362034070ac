// Stand-in for Lattice's entry point: a config screen listing the visible rows (category titles, option titles at
// the left, widgets at x 200), laid out again on every render, click and scroll, so LatticeShowIf rows hide at once.
// Clicks and scrolls go to an open popup first, then to the widgets; closing saves and returns to the parent.
package com.moulberry.lattice;

import com.moulberry.lattice.element.LatticeElements;
import com.moulberry.lattice.widget.WidgetExtraFunctionality;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

public final class Lattice {
    private Lattice() {}

    public static class_437 createConfigScreen(LatticeElements elements, Runnable saveCallback, class_437 parent) {
        return new LatticeScreen(elements, saveCallback, parent);
    }

    private static final class LatticeScreen extends class_437 {
        private static final int WIDGET_X = 200, WIDGET_WIDTH = 200;
        private final List<LatticeElements.Row> rows;
        private final List<class_339> widgets = new ArrayList<>();
        private final int[] rowY;
        private final Runnable saveCallback;
        private final class_437 parent;
        private LatticeElements.TextBox focused;

        LatticeScreen(LatticeElements elements, Runnable saveCallback, class_437 parent) {
            super(elements.title);
            this.rows = elements.rows;
            this.rowY = new int[rows.size()];
            this.saveCallback = saveCallback;
            this.parent = parent;
            for (LatticeElements.Row row : rows)
                widgets.add(row.widget() == null ? null : row.widget().create(field_22793, row.title(), row.description(), WIDGET_WIDTH));
        }

        // Places the visible rows and answers their indices.
        private List<Integer> layout() {
            List<Integer> visible = new ArrayList<>();
            int y = 24;
            for (int i = 0; i < rows.size(); i++) {
                if (!rows.get(i).shown().getAsBoolean()) continue;
                visible.add(i);
                rowY[i] = y;
                class_339 w = widgets.get(i);
                if (w == null) {
                    y += 14;
                    continue;
                }
                w.method_46421(WIDGET_X);
                w.method_46419(y);
                y += Math.max(w.method_25364(), 20) + 4;
            }
            return visible;
        }

        private List<class_364> popups(List<Integer> visible) {
            List<class_364> popups = new ArrayList<>();
            for (int i : visible)
                if (widgets.get(i) instanceof WidgetExtraFunctionality extra && extra.getPopup() != null) popups.add(extra.getPopup());
            return popups;
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            List<Integer> visible = layout();
            context.method_51433(field_22793, field_22785.getString(), 10, 8, 0xFFFFFFFF, true);
            for (int i : visible) {
                LatticeElements.Row row = rows.get(i);
                int y = rowY[i] + (widgets.get(i) == null ? 2 : 6);
                context.method_51433(field_22793, row.title().getString(), 10 + 8 * row.depth(), y, 0xFFFFFFFF, true);
                if (widgets.get(i) != null) widgets.get(i).method_25394(context, mouseX, mouseY, delta);
            }
            for (class_364 popup : popups(visible))
                if (popup instanceof class_339 w) w.method_25394(context, mouseX, mouseY, delta);
        }

        @Override
        public boolean method_25402(class_11909 click, boolean doubled) {
            List<Integer> visible = layout();
            for (class_364 popup : popups(visible)) if (popup.method_25402(click, doubled)) return true;
            if (focused != null) focused.focused = false;
            focused = null;
            for (int i : visible) {
                class_339 w = widgets.get(i);
                if (w == null || !w.method_25402(click, doubled)) continue;
                if (w instanceof LatticeElements.TextBox box) {
                    focused = box;
                    box.focused = true;
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            List<Integer> visible = layout();
            for (class_364 popup : popups(visible))
                if (popup.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
            for (int i : visible)
                if (widgets.get(i) != null && widgets.get(i).method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
            return false;
        }

        @Override
        public boolean hostType(String text) {
            if (focused == null) return false;
            focused.type(text);
            return true;
        }

        @Override
        public void method_25419() {
            saveCallback.run();
            class_310.method_1551().method_1507(parent);
        }
    }
}
