// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746), PlayerEntity members folded in.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 {
    private final GameProfile profile;
    public final class_634 field_3944 = new class_634();
    /** Host seam: where the player stands. */
    public class_2338 pos = new class_2338(0, 0, 0);

    public class_746(GameProfile profile) { this.profile = profile; }

    public class_2561 method_5477() { return class_2561.method_43470(profile.name()); }

    public GameProfile method_7334() { return profile; }

    public class_2338 method_24515() { return pos; }

    public void method_7353(class_2561 message, boolean overlay) {
        // Overlay messages are dropped here; Minecraft shows them above the hotbar instead.
        if (!overlay) class_310.method_1551().field_1705.method_1743().method_1812(message);
    }

    public void method_7346() { class_310.method_1551().method_1507(null); }
}
