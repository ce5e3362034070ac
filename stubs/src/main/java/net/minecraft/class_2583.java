// Stand-in for Minecraft's Style (intermediary class_2583): immutable colour, strikethrough, click, hover, insertion.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    private final class_5251 color;
    private final Boolean strikethrough;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;
    private final String insertion;

    private class_2583(class_5251 color, Boolean strikethrough, class_2558 clickEvent, class_2568 hoverEvent, String insertion) {
        this.color = color;
        this.strikethrough = strikethrough;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
    }

    public class_2558 method_10970() { return clickEvent; }

    public class_2568 method_10969() { return hoverEvent; }

    public String method_10955() { return insertion; }

    /**
     * Always builds a new instance, even for an unchanged value; Minecraft's Style then returns
     * itself, or its empty style when nothing is left set.
     */
    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, strikethrough, clickEvent, hoverEvent, insertion);
    }

    public class_2583 method_36140(Boolean strikethrough) {
        return new class_2583(color, strikethrough, clickEvent, hoverEvent, insertion);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, strikethrough, clickEvent, hoverEvent, insertion);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, strikethrough, clickEvent, hoverEvent, insertion);
    }

    public class_2583 method_10975(String insertion) {
        return new class_2583(color, strikethrough, clickEvent, hoverEvent, insertion);
    }
}
