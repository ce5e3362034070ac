// Stand-in for Lattice's LatticeElements: the rows read from a config object's annotated fields, in declaration
// order; categories nest (a category row has no widget) and a row shows while its and its parents' LatticeShowIf hold.
package com.moulberry.lattice.element;

import com.moulberry.lattice.WidgetFunction;
import com.moulberry.lattice.annotation.LatticeCategory;
import com.moulberry.lattice.annotation.LatticeOption;
import com.moulberry.lattice.annotation.constraint.LatticeShowIf;
import com.moulberry.lattice.annotation.widget.LatticeWidgetCustom;
import com.moulberry.lattice.annotation.widget.LatticeWidgetSlider;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public final class LatticeElements {
    public record Row(int depth, class_2561 title, class_2561 description, WidgetFunction widget, BooleanSupplier shown) {}

    public final class_2561 title;
    public final List<Row> rows = new ArrayList<>();

    private LatticeElements(class_2561 title) { this.title = title; }

    public static LatticeElements fromAnnotations(class_2561 title, Object config) {
        LatticeElements elements = new LatticeElements(title);
        elements.walk(config, 0, () -> true);
        return elements;
    }

    private void walk(Object owner, int depth, BooleanSupplier parentShown) {
        for (Field f : owner.getClass().getDeclaredFields()) {
            LatticeCategory category = f.getAnnotation(LatticeCategory.class);
            LatticeOption option = f.getAnnotation(LatticeOption.class);
            if (category == null && option == null) continue;
            f.setAccessible(true);
            LatticeShowIf showIf = f.getAnnotation(LatticeShowIf.class);
            BooleanSupplier shown = showIf == null ? parentShown
                : () -> parentShown.getAsBoolean() && (Boolean) call(owner, showIf.function(), new Class<?>[0]);
            if (category != null) {
                rows.add(new Row(depth, text(category.name(), category.translate()), null, null, shown));
                walk(get(f, owner), depth + 1, shown);
            } else {
                String desc = option.description();
                rows.add(new Row(depth, text(option.title(), option.translate()),
                    desc.isEmpty() ? null : text(desc, option.translate()), widget(owner, f), shown));
            }
        }
    }

    private static WidgetFunction widget(Object owner, Field f) {
        Supplier<Object> getter = () -> get(f, owner);
        Consumer<Object> setter = v -> {
            try {
                f.set(owner, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        LatticeWidgetCustom custom = f.getAnnotation(LatticeWidgetCustom.class);
        if (custom != null)
            return (WidgetFunction) call(owner, custom.function(), new Class<?>[]{Supplier.class, Consumer.class}, getter, setter);
        if (f.isAnnotationPresent(LatticeWidgetSlider.class))
            return (tr, t, d, w) -> new EnumSlider(tr, w, f.getType().getEnumConstants(), getter, setter);
        return (tr, t, d, w) -> new TextBox(tr, w, getter, setter);
    }

    private static class_2561 text(String s, boolean translate) {
        return translate ? class_2561.method_43469(s) : class_2561.method_43470(s);
    }

    private static Object get(Field f, Object owner) {
        try {
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Object owner, String name, Class<?>[] types, Object... args) {
        try {
            Method m = owner.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(owner, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Lattice: cannot call " + name, e);
        }
    }

    // An enum value: left click or scroll up steps forward, another button or scroll down steps back.
    static final class EnumSlider extends class_339 {
        private final class_327 renderer;
        private final Object[] values;
        private final Supplier<Object> getter;
        private final Consumer<Object> setter;

        EnumSlider(class_327 renderer, int width, Object[] values, Supplier<Object> getter, Consumer<Object> setter) {
            super(0, 0, width, 20, class_2561.method_43470(""));
            this.renderer = renderer;
            this.values = values;
            this.getter = getter;
            this.setter = setter;
        }

        private boolean step(double x, double y, boolean forward) {
            if (!method_25405(x, y)) return false;
            int i = Arrays.asList(values).indexOf(getter.get());
            setter.accept(values[Math.floorMod(i + (forward ? 1 : -1), values.length)]);
            return true;
        }

        @Override
        public boolean method_25402(class_11909 click, boolean doubled) {
            return step(click.comp_4798(), click.comp_4799(), click.method_74245() == 0);
        }

        @Override
        public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            return step(mouseX, mouseY, verticalAmount > 0);
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = method_46426(), y = method_46427();
            context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF303030);
            context.method_27534(renderer, class_2561.method_43470(String.valueOf(getter.get())), x + field_22758 / 2, y + 6, 0xFFFFFFFF);
        }

        @Override
        protected void method_47399(class_6382 builder) { method_37021(builder); }
    }

    // A String value; a click focuses it (drawn with a trailing "_"), typing replaces the text.
    public static final class TextBox extends class_339 {
        private final class_327 renderer;
        private final Supplier<Object> getter;
        private final Consumer<Object> setter;
        public boolean focused;

        TextBox(class_327 renderer, int width, Supplier<Object> getter, Consumer<Object> setter) {
            super(0, 0, width, 20, class_2561.method_43470(""));
            this.renderer = renderer;
            this.getter = getter;
            this.setter = setter;
        }

        public void type(String text) { setter.accept(text); }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = method_46426(), y = method_46427();
            context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
            context.method_51433(renderer, getter.get() + (focused ? "_" : ""), x + 4, y + 6, 0xFFE0E0E0, false);
        }

        @Override
        protected void method_47399(class_6382 builder) { method_37021(builder); }
    }
}
