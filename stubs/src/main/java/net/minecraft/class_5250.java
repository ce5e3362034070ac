// Stand-in for Minecraft's MutableText (intermediary class_5250).
package net.minecraft;

import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings;
    private class_2583 style;

    class_5250(class_7417 content, List<class_2561> siblings, class_2583 style) {
        this.content = content;
        this.siblings = siblings;
        this.style = style;
    }

    public class_2583 method_10866() { return style; }

    public class_7417 method_10851() { return content; }

    public List<class_2561> method_10855() { return siblings; }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    public class_5250 method_54663(int color) {
        return method_10862(style.method_27703(class_5251.method_27717(color)));
    }

    /**
     * toString gives the plain text here, while Minecraft's MutableText gives a debug form of its
     * content, siblings and style.
     */
    @Override
    public String toString() { return getString(); }
}
