// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): records what goes to the server.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 {
    /** Host seam: everything sent to the server, in order. */
    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    public void method_45729(String message) { SENT.add(message); }
}
