// Stand-in for Minecraft's ScreenHandler (intermediary class_1703).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1703 {
    public final int field_7763;
    public final List<class_1735> field_7761 = new ArrayList<>();

    /** Host seam: a container with this sync id; slots are added to field_7761. */
    public class_1703(int syncId) { this.field_7763 = syncId; }
}
