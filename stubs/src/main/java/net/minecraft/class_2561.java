// Stand-in for Minecraft's Text (intermediary class_2561).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_2561 extends class_5348 {
    class_2583 method_10866();

    class_7417 method_10851();

    List<class_2561> method_10855();

    default String getString() {
        StringBuilder b = new StringBuilder(method_10851().getString());
        for (class_2561 s : method_10855()) b.append(s.getString());
        return b.toString();
    }

    default class_5250 method_27661() {
        return new class_5250(method_10851(), new ArrayList<>(method_10855()), method_10866());
    }

    static class_5250 method_43470(String string) {
        return new class_5250(new class_8828.class_2585(string), new ArrayList<>(), class_2583.field_24360);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_2588(key, args), new ArrayList<>(), class_2583.field_24360);
    }
}
