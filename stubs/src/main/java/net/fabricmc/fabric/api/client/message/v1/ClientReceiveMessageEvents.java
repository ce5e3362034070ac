// Stand-in for Fabric API's ClientReceiveMessageEvents (ALLOW_GAME only): the first false hides the message.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(ls -> (message, overlay) -> {
        for (AllowGame l : ls) if (!l.allowReceiveGameMessage(message, overlay)) return false;
        return true;
    });

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
