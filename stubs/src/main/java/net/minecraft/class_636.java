// Stand-in for Minecraft's ClientPlayerInteractionManager (intermediary class_636): a slot click goes to the server.
package net.minecraft;

public class class_636 {
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_746 player) {
        class_634.SENT.add("[click container " + syncId + " slot " + slotId + " button " + button + "]");
    }
}
