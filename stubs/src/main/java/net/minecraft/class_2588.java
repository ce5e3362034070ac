// Stand-in for Minecraft's TranslatableTextContent (intermediary class_2588): resolved through class_2477.
package net.minecraft;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record class_2588(String key, Object[] args) implements class_7417 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    public String getString() {
        Matcher m = ARG.matcher(class_2477.method_10517().method_48307(key));
        StringBuilder b = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep = "%";
            if (!m.group(2).equals("%")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A missing argument becomes an empty string here, where Minecraft's translation
                // fails and shows the raw key.
                Object a = i < args.length ? args[i] : "";
                rep = a instanceof class_2561 t ? t.getString() : String.valueOf(a);
            }
            m.appendReplacement(b, Matcher.quoteReplacement(rep));
        }
        return m.appendTail(b).toString();
    }
}
