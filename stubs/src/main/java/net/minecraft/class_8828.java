// Stand-in for Minecraft's PlainTextContent (intermediary class_8828) and its Literal record.
package net.minecraft;

public interface class_8828 extends class_7417 {
    String comp_737();

    default String getString() { return comp_737(); }

    record class_2585(String comp_737) implements class_8828 {
    }
}
