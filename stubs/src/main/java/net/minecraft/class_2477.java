// Stand-in for Minecraft's Language (intermediary class_2477); the default instance knows the one vanilla key the mod uses.
package net.minecraft;

import java.util.Map;

public abstract class class_2477 {
    private static class_2477 instance = new class_2477() {
        private final Map<String, String> texts = Map.of("options.generic_value", "%s: %s");

        public String method_4679(String key, String fallback) { return texts.getOrDefault(key, fallback); }

        public boolean method_4678(String key) { return texts.containsKey(key); }

        public boolean method_29428() { return false; }

        // Returns a new empty-bodied class_5481 whatever the text, whereas Minecraft's language
        // reorders the text for display.
        public class_5481 method_30934(class_5348 text) { return new class_5481() {}; }
    };

    public static class_2477 method_10517() { return instance; }

    public static void method_29427(class_2477 language) { instance = language; }

    public String method_48307(String key) { return method_4679(key, key); }

    public abstract String method_4679(String key, String fallback);

    public abstract boolean method_4678(String key);

    public abstract boolean method_29428();

    public abstract class_5481 method_30934(class_5348 text);
}
